package com.valbetro.app.utils.extensions

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A simple  adapter that accepts a layout an each item's bind function.
 *
 * @constructor Creates adapter for the [RecyclerView] with the given layout and items.
 * @param itemLayout The layout id of each item in the list.
 * @param items The list of data to be displayed.
 * @param onBindView A function bind the item layout to the item data.
 * @param itemClick(optional) An on set up listener for each item.
 *
 */
class RecyclerAdapter<in T> : RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {


    @LayoutRes
    private val itemLayout: Int

    private var items: Array<out T>? = null

    private var itemSize: Int

    private val itemLongClick: (T, Int) -> Unit

    private val itemClick: (T, Int) -> Unit

    private val onBindView: (View, T, Int) -> Unit

    private var itemsList: List<T>? = null

    constructor(
        itemLayout: Int,
        items: Array<T>,
        itemSize: Int = 0,
        onBindView: (View, T, Int) -> Unit,
        itemClick: (T, Int) -> Unit = { _, _ -> },
        itemLongClick: (T, Int) -> Unit = { _, _ -> }
    ) {

        this.itemLayout = itemLayout
        this.items = items
        // getItemCount shows itemSize rows, at most the data length; the default 0 shows them all.
        this.itemSize = itemSize
        this.onBindView = onBindView
        this.itemClick = itemClick
        this.itemLongClick = itemLongClick
    }

    /**
     * itemSize comes first here, so calls that pass a List pick this overload by type.
     */
    constructor(
        itemSize: Int = 0,
        @LayoutRes itemLayout: Int,
        items: List<T>,
        onBindView: (View, T, Int) -> Unit,
        itemClick: (T, Int) -> Unit = { _, _ -> },
        itemLongClick: (T, Int) -> Unit = { _, _ -> }
    ) {

        this.itemLayout = itemLayout
        this.itemsList = items
        this.itemSize = itemSize
        this.onBindView = onBindView
        this.itemClick = itemClick
        this.itemLongClick = itemLongClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(itemLayout))
    }

    /**
     * Returns the size of the list.
     * @return list size
     */
    override fun getItemCount() = (items?.size ?: itemsList!!.size).let { if (itemSize == 0) it else minOf(itemSize, it) }


    /**
     * Binds the item layout view to the item data.
     * @param holder The holder for the view type of the item layout.
     * @param position Index of the item data in the list.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only one of items and itemsList is set, depending on the constructor; the array wins
        // when non-null.
        val item = if (items == null) itemsList!![position] else items!![position]

        // The listeners capture item and position at bind time and are replaced whenever the
        // holder is rebound.
        holder.itemView.setOnClickListener { itemClick.invoke(item, position) }

        // Returning true consumes the long press, so a plain click is not also delivered.
        holder.itemView.setOnLongClickListener { itemLongClick.invoke(item, position);true }

        onBindView.invoke(holder.itemView, item, position)
    }

    /**
     * [RecyclerView.ViewHolder] class implementation with [View] as parameter.
     */
    class ViewHolder(itemView: View?): RecyclerView.ViewHolder(itemView!!)

}
