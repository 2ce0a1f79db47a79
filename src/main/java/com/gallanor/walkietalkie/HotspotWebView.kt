package com.gallanor.walkietalkie

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Loads the relay's pairing page: the ws(s) relay URL becomes http(s), with the room, the code to
 * dial, the own code and session as query parameters.
 */
@Composable
fun HotspotWebView(
    modifier: Modifier,
    targetDialCode: String,
    autoDial: Boolean,
    selfDial: String,
    sessionId: String,
    relayUrl: String,
    relayRoom: String,
) {
    val page = Uri.parse(relayUrl.replaceFirst(Regex("^ws"), "http")).buildUpon()
        .appendQueryParameter("room", relayRoom)
        .appendQueryParameter("dial", targetDialCode)
        .appendQueryParameter("auto", if (autoDial) "1" else "0")
        .appendQueryParameter("self", selfDial)
        .appendQueryParameter("session", sessionId)
        .build().toString()
    AndroidView(
        factory = {
            WebView(it).apply {
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()
                loadUrl(page)
            }
        },
        modifier = modifier,
    )
}
