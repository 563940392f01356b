// Stand-in for the Firebase SDK's common exceptions (com.google.firebase): the Firebase SDK is not
// served by the package registries this build can reach.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
