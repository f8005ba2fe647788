/*
 * Forwards ETouch manager events to a settable function, and constructing an instance registers it
 * with the manager.
 */
package uts.sdk.modules.andsolarBlt

import com.velrotor.etouch.ETouchManager
import com.velrotor.etouch.listener.OnETouchListener
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject

class ETouchListenerImpl : OnETouchListener {
    lateinit var etouchCallback: (result: UTSJSONObject) -> Unit
    init {
        // ETouchListener实例
        ETouchManager.getInstance().setETouchListener(this)
    }

    override fun onETouchCallback(json: String) {
        // 方法调用结果封装
        val result = JSON.parseObject(json);
        // This throws if etouchCallback was never assigned or if parsing yields null.
        this.etouchCallback(result!!)
    }
}
