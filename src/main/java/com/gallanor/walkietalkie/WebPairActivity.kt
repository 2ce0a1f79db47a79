package com.gallanor.walkietalkie

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Modifier
import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.ui.theme.PichTheme

class WebPairActivity : ComponentActivity() {
    companion object {
        const val EXTRA_DIAL_CODE = "dialCode"
        const val EXTRA_AUTO_DIAL = "autoDial"
        const val EXTRA_RELAY_URL = "relayUrl"
        const val EXTRA_RELAY_ROOM = "relayRoom"
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WalkieEngine.init(applicationContext)

        val target = intent.getStringExtra(EXTRA_DIAL_CODE).orEmpty().trim()
        // The auto-dial flag may arrive either as the string "1" or as the int 1
        val auto = intent.getStringExtra(EXTRA_AUTO_DIAL) == "1" ||
            intent.getIntExtra(EXTRA_AUTO_DIAL, 0) == 1
        val self = WalkieEngine.selfDialCode()
        val sess = WalkieEngine.selfSessionId()

        val relayUrl = intent.getStringExtra(EXTRA_RELAY_URL).orEmpty().trim()
            .ifBlank { RelayPrefs.getUrl(this) }
        val relayRoom = intent.getStringExtra(EXTRA_RELAY_ROOM).orEmpty().trim()
            .ifBlank { RelayPrefs.getRoom(this) }

        setContent {
            PichTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Scaffold(
                        topBar = {
                            TopAppBar(
                                title = { Text("Call and Message Me﻿ssaging App") },
                                navigationIcon = {
                                    IconButton(onClick = { finish() }) { Text("Back") }
                                },
                            )
                        },
                    ) { pad ->
                        HotspotWebView(
                            modifier = Modifier.fillMaxSize().padding(pad),
                            targetDialCode = target,
                            autoDial = auto,
                            selfDial = self,
                            sessionId = sess,
                            relayUrl = relayUrl,
                            relayRoom = relayRoom,
                        )
                    }
                }
            }
        }
    }
}
