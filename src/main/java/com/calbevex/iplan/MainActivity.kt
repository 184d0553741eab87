package com.calbevex.iplan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.calbevex.iplan.app.IPlanApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge comes before setContent, so IPlanApp() lays out behind the system bars.
        enableEdgeToEdge()
        setContent { IPlanApp() }
    }
}
