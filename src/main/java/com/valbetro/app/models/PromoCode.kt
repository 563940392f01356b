/*
 * Serializable promo code record whose fields are all nullable strings starting out empty.
 */
package com.valbetro.app.models

import java.io.Serializable

class PromoCode : Serializable {
    var id: String? = ""
    var project_id: String? = ""
    var code: String? = ""
    var promo_des: String? = ""
    var quantity: String? = ""
    var expiry_date: String? = ""
}
