/*
 * Holds the documents a documents request returns, declared non-null.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.documents

class DocumentsResponse(val data: List<Document>)
