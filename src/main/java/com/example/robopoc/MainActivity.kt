package com.example.robopoc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Hosts the themed auth gate; the gate alone decides between sign-in and the record screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same stored lambda is passed on every onCreate; sign-in state lives inside it.
        setContent(content = MainActivityContent.themedAuthGate)
    }
}
