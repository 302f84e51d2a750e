package listeners

/** Asked for the next page when a list nears its end. */
interface OnLoadMoreListener {
    fun onLoadMore()
}
