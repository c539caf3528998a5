/*
 * Builds a managed-accounts request whose only map entry is version 1; messageId comes from the
 * nested generated Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqManagedAccountsRequest

class ReqManagedAccountsRequest(values: Map<String, Any>) : GeneratedReqManagedAccountsRequest(values) {
  constructor() : this(mapOf("version" to 1))

  override val messageId: Int get() {
    return Parser.messageId
  }

  object Parser : GeneratedParser()
}
