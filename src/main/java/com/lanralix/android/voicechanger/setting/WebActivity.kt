/*
 * Shows one fixed web page in a WebView, with a back button that closes the screen. onCreate
 * inflates the layout, wires the back button through initView, sets up the WebView's settings
 * (JavaScript, wide viewport, DOM and database storage, mixed content), installs a WebChromeClient
 * with no overrides, and only then starts loading the page.
 */
package com.lanralix.android.voicechanger.setting

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.widget.AppCompatImageView

import com.lanralix.android.voicechanger.R
import com.lanralix.android.voicechanger.app.ScopedAppActivity
import com.lanralix.android.voicechanger.utils.FastClickUtil

class WebActivity : ScopedAppActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // initView looks up the back button with findViewById, so it has to run after
        // setContentView has inflated the layout.
        initView()
        val webView = findViewById<WebView>(R.id.web_view)
        //声明WebSettings子类
        val webSettings: WebSettings = webView.settings

        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        //设置UTF-8
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.javaScriptEnabled = true
        //自适应屏幕
        webSettings.useWideViewPort = true
        // With useWideViewPort on, the page is laid out at its own viewport width, and
        // loadWithOverviewMode then zooms it out so the whole page fits the screen.
        webSettings.loadWithOverviewMode = true
        //缓存
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.blockNetworkImage = false
        webSettings.blockNetworkLoads = false
        //滚动条在Webview外侧覆盖显示
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        //允许HTTPS页面加载HTTP内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mixedContentMode exists only from API 21, so older devices skip this line and keep
            // their default mixed-content behaviour.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        //定义一个WebChromeClient(web浏览器的Chrome),可以帮助我们处理与javascript的交互，得到js弹出框，网页标题，加载进度等
        webView.webChromeClient = object : WebChromeClient() {
        }
        //加载一个网页：
        webView.loadUrl("https://sites.example/view/voice-changer-samplemaker/")
    }

    private fun initView() {
        findViewById<AppCompatImageView>(R.id.web_back_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (FastClickUtil.isNotFastClick()) {
                    // The shared debounce check drops a second tap that comes within 500 ms, so
                    // one tap cannot fire finish twice.
                    finish()
                }
            }

        })
    }


}
