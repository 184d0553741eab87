/*
 * Shows a bundled HTML user guide inside a WebView, serving it from packaged assets under a
 * virtual https origin. guideAssetPath is the one check for which URLs count as guide pages, and
 * both request interception and navigation use it. The WebView client feeds the shared loadFailed
 * state: it is set by main-frame errors and cleared when a page starts. loadFailed decides whether
 * Back goes back in the page history or closes the guide, and whether the reload overlay is shown.
 * The close link and external https links are handled when the user taps them.
 */
package com.calbevex.iplan.feature.guide

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.pageWindowInsets
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

// 指南首页，经同源资产域名加载
private const val GuideHome = "https://appassets.androidplatform.net/UserGuideHTML/index.html"

// HTML 里用来关闭指南的链接
private const val CloseGuide = "iplan-guide://close"

// 同源资产域名，请求由 shouldInterceptRequest 映射到包内资产
private const val GuideHost = "appassets.androidplatform.net"

/**
 * Used both as the first URL path segment and as the assets subfolder, so the URL path maps
 * directly onto the asset path.
 */
private const val GuideFolder = "UserGuideHTML"

// 资产同源地址 → 包内资产路径（assets/UserGuideHTML/...）；落在资产目录之外（含穿越）返回 null
private fun guideAssetPath(uri: Uri): String? {
    // Requires an exact scheme and authority, so a different port or http is rejected.
    if (uri.scheme != "https" || uri.encodedAuthority != GuideHost) return null
    val segments = uri.pathSegments
    // At least the folder plus a file: "/UserGuideHTML/index.html" gives segments [UserGuideHTML,
    // index.html] and returns "UserGuideHTML/index.html", while "/UserGuideHTML" alone returns
    // null.
    if (segments.size < 2 || segments.first() != GuideFolder) return null
    // pathSegments are decoded, so an encoded %2F or ".." inside a segment shows up here and is
    // rejected.
    if (segments.any { it == "." || it == ".." || '/' in it || '\\' in it }) return null
    return segments.joinToString("/")
}

// 用户指南——内嵌 WebView 以同源资产域名加载包内 HTML 指南（不暴露 file://）；
// 指南里指向 iplan-guide://close 的链接回调 onClose，加载失败时显示重新加载提示
@Suppress("SetJavaScriptEnabled") // 只加载包内内容
@Composable
fun UserGuideScreen(onClose: () -> Unit) {
    // WebViewClient 长期持有，回调时读最新的 onClose
    val currentOnClose by rememberUpdatedState(onClose)
    var webView by remember { mutableStateOf<WebView?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Reads webView and loadFailed when called, not when remembered. After a failed load, Back
    // closes the guide instead of stepping back to the page that failed.
    val onBack = remember(currentOnClose) {
        {
            val current = webView
            if (loadFailed || current == null || !current.canGoBack()) currentOnClose()
            else current.goBack()
        }
    }
    // 页内能后退则后退，否则关闭指南
    BackHandler(onBack = onBack)

    // Destroys the WebView when AndroidView leaves composition.
    val release = remember { { view: WebView -> view.destroy() } }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White).pageWindowInsets(),
    ) {
        val factory = remember(currentOnClose) {
            { context: Context ->
                val assets = context.assets
                WebView(context).apply {
                    settings.apply {
                        javaScriptEnabled = true
                        allowFileAccess = false   // 不放 file://
                        allowContentAccess = false
                        useWideViewPort = true    // 让页面的 viewport meta 生效
                    }
                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(wv: WebView, request: WebResourceRequest): WebResourceResponse? {
                            val uri = request.url
                            // Requests to other hosts return null, so the WebView fetches them
                            // itself.
                            if (uri.host != GuideHost) return null
                            val path = guideAssetPath(uri)
                            val ext = path?.substringAfterLast('.').orEmpty()
                            // The type is picked by file extension. For example,
                            // "UserGuideHTML/css/a.css" gives text/css, and a null path gives an
                            // empty extension and falls to octet-stream.
                            val mime = when (ext) {
                                "html" -> "text/html"
                                "css" -> "text/css"
                                "js" -> "text/javascript"
                                "svg" -> "image/svg+xml"
                                "png" -> "image/png"
                                "jpg", "jpeg" -> "image/jpeg"
                                else -> "application/octet-stream"
                            }
                            if (path != null) {
                                try {
                                    val stream: InputStream = assets.open(path)
                                    // Only text types declare UTF-8. Binary assets pass no
                                    // charset.
                                    val encoding = if (mime.startsWith("text/")) "UTF-8" else null
                                    return WebResourceResponse(mime, encoding, stream)
                                } catch (missing: IOException) {
                                    // 落 404
                                }
                            }
                            // Guide-host requests that fail the path check or have no matching
                            // asset get an empty 404 instead of reaching the network.
                            return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                        }

                        // Returning false lets the WebView navigate. Every other URL returns true
                        // and is blocked, whatever its side effect.
                        override fun shouldOverrideUrlLoading(wv: WebView, request: WebResourceRequest): Boolean {
                            val uri = request.url
                            // 资产目录内的跳转恒放行，与是否点击无关
                            if (guideAssetPath(uri) != null) return false
                            // 用户点击：关闭链接回调 onClose，外部 https 链接交给系统打开；其余一律拦下
                            if (request.isForMainFrame && request.hasGesture()) {
                                val target = uri.toString()
                                // Exact string match, so a variant such as a trailing slash is not
                                // treated as the close link. http and other schemes fall through
                                // and are blocked silently.
                                if (target == CloseGuide) currentOnClose()
                                else if (uri.scheme == "https" && uri.host != GuideHost) {
                                    try {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    } catch (ignored: ActivityNotFoundException) {
                                        // 没有可打开的应用时忽略
                                    }
                                }
                            }
                            return true
                        }

                        override fun onPageStarted(wv: WebView, url: String, favicon: Bitmap?) {
                            // Each new page load clears the earlier failure before any error for
                            // this load arrives.
                            loadFailed = false
                        }

                        override fun onPageFinished(wv: WebView, url: String) {
                            // 加载失败时不标记；只给指南页加上 in-app 标记
                            if (loadFailed || guideAssetPath(Uri.parse(url)) == null) return
                            wv.evaluateJavascript("document.documentElement.classList.add('in-app')", null)
                        }

                        override fun onReceivedError(wv: WebView, request: WebResourceRequest, error: WebResourceError) {
                            // Subresource errors are ignored. Only a failing top-level page shows
                            // the overlay.
                            if (request.isForMainFrame) loadFailed = true
                        }

                        override fun onReceivedHttpError(wv: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                            if (request.isForMainFrame) loadFailed = true
                        }
                    }
                    // Stored before loading so that Back and the reload button can reach this
                    // instance.
                    webView = this
                    loadUrl(GuideHome)
                }
            }
        }
        AndroidView(factory = factory, modifier = Modifier.fillMaxSize(), onRelease = release)
        // Drawn after the AndroidView in the Box, so it covers the WebView. It keeps a top bar so
        // the guide can still be closed.
        if (loadFailed) {
            // 加载失败：盖一层带标题栏和重新加载按钮的提示
            Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
                CommonTopBar("使用指南", currentOnClose)
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Clears the flag right away to hide the overlay, then reloads. A new failure
                    // sets the flag again.
                    TextButton(
                        onClick = {
                            loadFailed = false
                            webView?.reload()
                        },
                        content = { Text("重新加载") },
                    )
                }
            }
        }
    }
}
