/*
 * Supplies the click callback that SearchActivity passes to its result list adapter.
 */
package com.lanmenia.app.ui.search

import com.lanmenia.app.base.BaseItemClickListener

class SearchItemClickListener : BaseItemClickListener {

  override fun onItemClick(id: String) {
  }
}
