/*
 * Stand-in for the uni-app UTS runtime (package io.dcloud.uts), the host that loads this plug-in.
 * It ships as a local AAR with the uni-app SDK and no registry serves it, so this file holds only
 * the members that the plug-in and its example call. JSON hands on to fastjson; the activity comes
 * from whoever plays the host (the example start, the tests).
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.lang.reflect.Modifier

/** A JSON object as the page sees it: the keys it was parsed from, and the fields of a subclass. */
open class UTSJSONObject {
  internal val entries = LinkedHashMap<String, Any?>()
}

class UTSArray<T> : ArrayList<T>() {
  fun push(item: T) {
    add(item)
  }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A function handed over by the page; fnJS caches its native wrapper. */
abstract class UTSCallback {
  var fnJS: Any? = null
  abstract fun invoke(vararg args: Any?)
}

object JSON {
  @JvmStatic
  fun parseObject(text: String): UTSJSONObject? =
    com.alibaba.fastjson.JSON.parseObject(text)?.let { parsed -> UTSJSONObject().apply { entries.putAll(parsed) } }

  @JvmStatic
  fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(plain(value))

  private fun plain(value: Any?): Any? {
    if (value !is UTSJSONObject) return value
    val map = LinkedHashMap(value.entries)
    var type: Class<*> = value.javaClass
    while (type != UTSJSONObject::class.java) {
      for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers)) continue
        field.isAccessible = true
        map[field.name] = plain(field.get(value))
      }
      type = type.superclass
    }
    return map
  }
}

object UTSAndroid {
  private var uniActivity: Activity? = null

  /** What the host does when it loads the page's activity. */
  @JvmStatic
  fun setUniActivity(activity: Activity?) {
    uniActivity = activity
  }

  fun getUniActivity(): Activity? = uniActivity

  fun getAppContext(): Context? = uniActivity?.applicationContext

  /** Answers from Android's permission state: success when any is granted, fail when none is. */
  fun requestSystemPermission(
    activity: Activity,
    permissions: UTSArray<String>,
    success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
    fail: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
  ) {
    val granted = UTSArray<String>()
    val denied = UTSArray<String>()
    for (permission in permissions) {
      val isGranted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
      (if (isGranted) granted else denied).push(permission)
    }
    if (granted.isEmpty()) fail(false, denied) else success(denied.isEmpty(), granted)
  }
}
