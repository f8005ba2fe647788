/*
 * Permission success payload carrying the allRight flag and an empty message.
 */
package uts.sdk.modules.andsolarBlt

import io.dcloud.uts.UTSJSONObject

class PermissionGrantedResult (
  var result: Boolean
) : UTSJSONObject() {
  var msg: String = ""
}
