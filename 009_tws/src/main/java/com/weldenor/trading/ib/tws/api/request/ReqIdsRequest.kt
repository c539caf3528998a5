/*
 * Builds an ids request from a map holding version 1 and numIds, which defaults to -11; messageId
 * is taken from the nested Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqIdsRequest

class ReqIdsRequest(values: Map<String, Any>) : GeneratedReqIdsRequest(values) {
  constructor(
    numIds: Int = -11
  ) : this(mapOf(
    "version" to 1,
    "numIds" to numIds
  ))

  override val messageId: Int get() {
    return Parser.messageId
  }

 object Parser : GeneratedParser()
}
