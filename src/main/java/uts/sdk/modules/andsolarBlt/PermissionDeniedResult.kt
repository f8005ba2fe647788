/*
 * Permission failure payload: result false with a fixed Chinese message.
 */
package uts.sdk.modules.andsolarBlt

import io.dcloud.uts.UTSJSONObject

class PermissionDeniedResult () : UTSJSONObject() {
  var result: Boolean = false
  var msg: String = "权限被禁止啦"
}
