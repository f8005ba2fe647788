/*
 * Exposes the module's functions: a permission check that reports a granted or denied result
 * object, a setter that stores the event callback on the shared listener, and a call that sends
 * JSON-serialized params to the ETouch manager. The listener registers itself when the module
 * loads, so setETouchCallback must run before any event arrives.
 */
package uts.sdk.modules.andsolarBlt

import android.os.Build
import com.velrotor.etouch.ETouchManager
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA

val ETouchTool = ETouchListenerImpl();

fun checkPermissions(callback: (result: UTSJSONObject) -> Unit) {
  var permissions = _uA(
    "android.permission.ACCESS_COARSE_LOCATION",
    "android.permission.ACCESS_FINE_LOCATION"
  )
  // Android 12 (API 31, S) and above need the runtime Bluetooth permissions in addition to
  // location.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    permissions.push("android.permission.BLUETOOTH_SCAN")
    permissions.push("android.permission.BLUETOOTH_ADVERTISE")
    permissions.push("android.permission.BLUETOOTH_CONNECT")
  }
  // The success branch passes allRight along, and the denial branch always reports
  // PermissionDeniedResult whatever its arguments.
  UTSAndroid.requestSystemPermission(
    UTSAndroid.getUniActivity()!!, permissions, { allRight: Boolean, grantedList: UTSArray<String> ->
      callback(
        PermissionGrantedResult(
          allRight
        )
      )
    }, { _: Boolean, _: UTSArray<String> ->
      callback(
        PermissionDeniedResult()
      )
    })
}


fun setETouchCallback(callback: (result: UTSJSONObject) -> Unit) {
  ETouchTool.etouchCallback = callback;
}

fun invokeMethod(params: UTSJSONObject) {
  ETouchManager.getInstance().invokeMethod(
    UTSAndroid.getAppContext(),
    JSON.stringify(params)
  )
}

// The JS-side wrapper is created once and cached on the callback
fun checkPermissionsByJs(callback: UTSCallback) =
  checkPermissions(
    (if (callback.fnJS != null) callback.fnJS else {
      callback.fnJS = fun(result: UTSJSONObject) { callback.invoke(result) }
      callback.fnJS
    }) as (result: UTSJSONObject) -> Unit
  )

fun setETouchCallbackByJs(callback: UTSCallback) =
  setETouchCallback(
    (if (callback.fnJS != null) callback.fnJS else {
      callback.fnJS = fun(result: UTSJSONObject) { callback.invoke(result) }
      callback.fnJS
    }) as (result: UTSJSONObject) -> Unit
  )

/**
 * Params are forwarded unchanged, since they carry no callback to wrap.
 */
fun invokeMethodByJs(params: UTSJSONObject) = invokeMethod(params)
