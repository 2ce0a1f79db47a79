package com.gallanor.walkietalkie.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.WebPairActivity

/**
 * One-tap pairing with a discovered LAN peer: a known host is joined directly over the LAN,
 * otherwise the web pairing page opens and dials [dialCode].
 */
fun oneTapLanPeer(vm: MainViewModel, ctx: Context, dialCode: String, name: String?, host: String?) {
    if (host != null) {
        vm.connectLanPeer(host)
        Toast.makeText(ctx, "連線：${name ?: host}", Toast.LENGTH_SHORT).show()
        return
    }
    ctx.startActivity(
        Intent(ctx, WebPairActivity::class.java)
            .putExtra(WebPairActivity.EXTRA_DIAL_CODE, dialCode)
            .putExtra(WebPairActivity.EXTRA_AUTO_DIAL, if (dialCode.isBlank()) "0" else "1"),
    )
}
