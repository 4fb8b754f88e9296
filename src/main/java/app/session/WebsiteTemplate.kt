package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.container.Container
import app.widget.Bounds
import com.alsator.template.valueObjects.ContainerWebsite

/** A web page in a WebView: the website's content (HTML) when set, else its url. */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class WebsiteTemplate(container: Container, frame: Bounds, context: Context) : BaseTemplate(container, frame, context) {

    lateinit var webView: WebView

    override fun initViews() {
        super.initViews()
        webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        // links open inside the screen
        webView.webViewClient = WebViewClient()
        addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun loadData() {
        super.loadData()
        // a page already shown keeps where the user went
        if (webView.url != null) return
        val website = container as ContainerWebsite
        val content = website.content
        if (content != null) {
            webView.loadDataWithBaseURL(website.url, content, "text/html", "UTF-8", null)
        } else if (website.url != null) {
            webView.loadUrl(website.url!!)
        }
    }

    override fun unload() {
        super.unload()
        webView.destroy()
    }
}
