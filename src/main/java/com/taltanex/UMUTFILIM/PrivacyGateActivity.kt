/*
 * Gates app entry behind a privacy-consent screen: if consent is already recorded, the activity
 * forwards straight to MainActivity and finishes. Otherwise it draws a dialog over the splash
 * drawable, with decline and accept buttons and agreement text that contains tappable links.
 * Tapping a link swaps the content view for a viewer that fetches the linked page on a background
 * thread and renders it as HTML. Closing the viewer rebuilds the consent dialog. showingAgreement
 * and agreementRequestId are shared between the UI thread and the fetch callback so that late
 * results are discarded. Accepting writes the consent flag synchronously before launching
 * MainActivity.
 */
package com.taltanex.UMUTFILIM

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

class PrivacyGateActivity : Activity() {
  /**
   * True while the agreement viewer is the content view; onBackPressed and the fetch callback read
   * it to choose between closing the viewer and dropping a result.
   */
  private var showingAgreement = false
  /**
   * Generation counter for agreement fetches: each load, close and destroy increments it, and a
   * fetch result is applied only if its captured id still matches.
   */
  private var agreementRequestId = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Returning users skip the dialog; restoreExistingTask lets a relaunch bring an existing
    // MainActivity forward instead of clearing the task.
    if (hasConsent(this)) {
      openFlutterApp(restoreExistingTask = true)
      return
    }

    window.statusBarColor = Color.rgb(128, 128, 128)
    window.navigationBarColor = Color.rgb(128, 128, 128)
    window.decorView.systemUiVisibility = 0
    setContentView(buildConsentView())
  }

  private fun buildConsentView(): View {
    val density = resources.displayMetrics.density
    // Converts dp to pixels, rounded to nearest; e.g. 18 dp at density 2.625 gives 47.25 + 0.5 =
    // 47.75, truncated to 47 px.
    fun dp(value: Int): Int = (value * density + 0.5f).toInt()

    val screenWidth = resources.displayMetrics.widthPixels
    val screenHeight = resources.displayMetrics.heightPixels
    // The dialog is at most 520 dp wide and keeps a 12 dp margin per side on narrow screens; e.g.
    // a 360 dp wide screen gives 336 dp.
    val dialogWidth = min(screenWidth - dp(24), dp(520))
    val idealDialogHeight = dp(590)
    // Height is capped at two thirds of the screen, so on an 800 px tall screen it is 528 px
    // whenever 590 dp would be larger.
    val dialogHeight = min((screenHeight * 0.66f).toInt(), idealDialogHeight)

    val root = FrameLayout(this).apply {
      setBackgroundResource(R.drawable.launch_splash)
      // A clickable root absorbs taps outside the dialog so they have no effect.
      isClickable = true
    }

    root.addView(
      View(this).apply {
        // A semi-transparent black scrim (alpha 126 of 255) dims the splash behind the dialog.
        setBackgroundColor(Color.argb(126, 0, 0, 0))
      },
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )
    val dialog = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(18), dp(18), dp(18), dp(18))
      background = roundedBackground(Color.WHITE, dp(18).toFloat())
      elevation = dp(8).toFloat()
    }

    val agreementText = TextView(this).apply {
      text = buildAgreementText()
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15).toFloat())
      setTextColor(Color.rgb(51, 51, 51))
      setLineSpacing(0f, 1.42f)
      // LinkMovementMethod is needed for the ClickableSpans from appendAgreementLink to receive
      // taps; the transparent highlight hides the tap flash.
      movementMethod = LinkMovementMethod.getInstance()
      highlightColor = Color.TRANSPARENT
    }

    val agreementScroll = ScrollView(this).apply {
      isFillViewport = false
      isVerticalScrollBarEnabled = true
      addView(
        agreementText,
        ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ),
      )
    }
    // Height 0 with weight 1 gives the scroll area whatever height remains after the button row.
    dialog.addView(
      agreementScroll,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1f,
      ),
    )

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(0, dp(14), 0, 0)
    }
    // Declining finishes this activity and the rest of its task without recording anything, so the
    // dialog appears again on the next launch.
    val declineButton = buildActionButton(
      chinese = "暂不同意",
      uyghur = "قوشۇلمايمەن",
    ) { finishAffinity() }
    actions.addView(
      declineButton,
      LinearLayout.LayoutParams(0, dp(58), 1f).apply { marginEnd = dp(4) },
    )
    val acceptButton = buildActionButton(
      chinese = "同意并接受",
      uyghur = "قوشۇلىمەن",
    ) {
      // commit() writes synchronously, so the flag is stored before MainActivity starts and this
      // activity finishes.
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .edit()
        .putBoolean(CONSENT_KEY, true)
        .commit()
      openFlutterApp(restoreExistingTask = false)
    }
    actions.addView(
      acceptButton,
      LinearLayout.LayoutParams(0, dp(58), 1f).apply { marginStart = dp(4) },
    )
    dialog.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    root.addView(
      dialog,
      FrameLayout.LayoutParams(dialogWidth, dialogHeight).apply {
        gravity = Gravity.CENTER
      },
    )
    return root
  }

  private fun appendAgreementLink(builder: SpannableStringBuilder, label: String, url: String) {
    val start = builder.length
    // The span covers exactly the appended label; SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
    // afterwards out of the link.
    builder.append(label)
    builder.setSpan(
      object : ClickableSpan() {
        override fun onClick(widget: View) = openAgreement(url)
      },
      start,
      builder.length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
  }
  /**
   * Builds a flat, borderless two-line button with the Chinese label above the Uyghur one; padding
   * and minimum sizes are zeroed so the caller's 58 dp row height sets its size.
   */
  private fun buildActionButton(chinese: String, uyghur: String, onClick: () -> Unit): Button {
    return Button(this).apply {
      text = "$chinese\n$uyghur"
      // The text size is 14 dp converted to pixels, left unrounded unlike dp().
      setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.displayMetrics.density * 14f)
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(51, 51, 51))
      setTypeface(typeface, Typeface.NORMAL)
      isAllCaps = false
      setPadding(0, 0, 0, 0)
      minHeight = 0
      minWidth = 0
      background = roundedBackground(Color.TRANSPARENT, 0f)
      elevation = 0f
      setOnClickListener { onClick() }
    }
  }

  private fun roundedBackground(color: Int, radius: Float): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      setColor(color)
      cornerRadius = radius
    }
  }

  private fun openFlutterApp(restoreExistingTask: Boolean) {
    // pipReturn holds only when restoring for a plain launcher start; the forwarded intent then
    // carries the PIP_RETURN_TO_APP action instead of no action.
    val pipReturn = restoreExistingTask && intent?.action == Intent.ACTION_MAIN && intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
    // Any data URI is passed on as a trimmed string extra, because the intent data is cleared
    // below.
    val deepLink = intent?.dataString?.trim().orEmpty()
    val launchIntent = Intent(this, MainActivity::class.java).apply {
      action = if (pipReturn) "com.taltanex.UMUTFILIM.PIP_RETURN_TO_APP" else null
      data = null
      if (deepLink.isNotEmpty()) putExtra(EXTRA_DEEP_LINK, deepLink)
      // Incoming extras are copied after the deep-link extra, so an incoming extra with the same
      // key replaces it.
      intent?.extras?.let { putExtras(it) }
      // Restoring reuses an existing MainActivity instance and brings it forward; a fresh
      // acceptance clears the task so that MainActivity starts anew.
      flags = if (restoreExistingTask) {
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      } else {
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      }
    }
    startActivity(launchIntent)
    finish()
  }

  private fun buildAgreementText(): CharSequence {
    val builder = SpannableStringBuilder()
    // Appends the same paragraph four times; the privacy-policy link is added only when it is 0 to
    // 2, so the last copy links only the service agreement.
    repeat(4) {
      builder.append(
        "请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：" +
          "为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。",
      )
      appendAgreementLink(builder, "《服务协议》", SERVICE_AGREEMENT_URL)
      if (it < 3) appendAgreementLink(builder, "《隐私政策》", PRIVACY_POLICY_URL)
      builder.append("了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。")
    }
    return builder
  }

  private fun showAgreement(title: String, url: String) {
    // Set before the content view is replaced, so a back press closes the viewer even while the
    // page is still loading.
    showingAgreement = true
    val density = resources.displayMetrics.density
    fun agreementDp(value: Int): Int = (value * density + 0.5f).toInt()

    val viewer = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.WHITE)
    }

    val header = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(agreementDp(8), 0, agreementDp(16), 0)
      setBackgroundColor(Color.WHITE)
    }
    val backButton = Button(this).apply {
      text = "‹"
      contentDescription = "返回"
      setTextSize(TypedValue.COMPLEX_UNIT_PX, agreementDp(30).toFloat())
      setTextColor(Color.rgb(34, 34, 34))
      setPadding(0, 0, 0, agreementDp(4))
      minWidth = 0
      minHeight = 0
      background = null
      setOnClickListener { closeAgreement() }
    }
    header.addView(
      backButton,
      LinearLayout.LayoutParams(agreementDp(48), agreementDp(52)),
    )
    val heading = TextView(this).apply {
      text = title
      gravity = Gravity.CENTER
      setTextSize(TypedValue.COMPLEX_UNIT_PX, agreementDp(17).toFloat())
      setTextColor(Color.rgb(28, 28, 30))
      setTypeface(typeface, Typeface.BOLD)
    }
    header.addView(heading, LinearLayout.LayoutParams(0, agreementDp(52), 1f))
    // An empty 48 dp spacer mirrors the back button so the title stays centred.
    header.addView(
      View(this),
      LinearLayout.LayoutParams(agreementDp(48), agreementDp(52)),
    )
    viewer.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, agreementDp(52)))

    val content = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
    val progress = ProgressBar(this).apply { isIndeterminate = true }
    val body = TextView(this).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_PX, agreementDp(15).toFloat())
      setTextColor(Color.rgb(51, 51, 51))
      setLineSpacing(0f, 1.5f)
      setPadding(agreementDp(18), agreementDp(16), agreementDp(18), agreementDp(24))
      text = "正在加载…"
    }
    val scroll = ScrollView(this).apply {
      // fillViewport stretches the body to at least the viewport height, even while it shows only
      // the short loading text.
      isFillViewport = true
      addView(body, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    content.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    content.addView(
      progress,
      FrameLayout.LayoutParams(agreementDp(36), agreementDp(36)).apply {
        gravity = Gravity.CENTER
      },
    )
    viewer.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    setContentView(viewer)

    loadAgreementText(url, body, progress)
  }

  private fun closeAgreement() {
    // Bumping the id invalidates any fetch still running, so its result is not written into the
    // discarded viewer.
    agreementRequestId += 1
    showingAgreement = false
    setContentView(buildConsentView())
  }

  private fun loadAgreementText(url: String, body: TextView, progress: ProgressBar) {
    // Pre-increment gives this request a new id; closeAgreement and onDestroy also increment it,
    // which marks this request as stale.
    val requestId = ++agreementRequestId
    Thread {
      // Any failure, such as a bad URL, a timeout, a non-2xx status or a read error, collapses to
      // an empty string, which the UI callback shows as a load failure.
      val html = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
          connection.connectTimeout = 10000
          connection.readTimeout = 15000
          connection.instanceFollowRedirects = true
          connection.requestMethod = "GET"
          connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; UMUTFILIM) AppleWebKit/537.36 Mobile",
          )
          connection.setRequestProperty("Accept", "text/html,application/xhtml+xml")
          // Non-2xx codes throw through error(), and runCatching catches them.
          if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
          connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
          // finally disconnects after both success and failure.
          connection.disconnect()
        }
      }.getOrDefault("")

      runOnUiThread {
        // Drop results for a viewer that was closed or replaced in the meantime.
        if (!showingAgreement || requestId != agreementRequestId) return@runOnUiThread
        progress.visibility = View.GONE
        if (html.isBlank()) {
          body.text = "协议内容加载失败，请检查网络后重试。"
          return@runOnUiThread
        }
        // Rendering starts at the first "<body" tag, matched case-insensitively, so head content
        // such as titles and styles is not shown as text; without that tag the whole response is
        // used.
        val bodyStart = html.indexOf("<body", ignoreCase = true)
        val displayHtml = if (bodyStart >= 0) html.substring(bodyStart) else html
        body.text = Html.fromHtml(displayHtml, Html.FROM_HTML_MODE_LEGACY)
      }
    }.start()
  }

  private fun openAgreement(url: String) {
    showAgreement(
      title = if (url == SERVICE_AGREEMENT_URL) "服务协议" else "隐私政策",
      url = url,
    )
  }

  override fun onBackPressed() {
    if (showingAgreement) {
      closeAgreement()
      return
    }
    super.onBackPressed()
  }

  override fun onDestroy() {
    // Invalidates pending fetches so their UI callbacks return without touching views.
    agreementRequestId += 1
    super.onDestroy()
  }

  companion object {
    private const val SERVICE_AGREEMENT_URL = "https://policy.example/fuwu.html"
    private const val PRIVACY_POLICY_URL = "https://policy.example/yinsi.html"
    const val PREFS_NAME = "umut_privacy"
    const val CONSENT_KEY = "privacy_consent_granted"
    const val EXTRA_DEEP_LINK = "com.taltanex.UMUTFILIM.extra.DEEP_LINK"

    /**
     * Returns true at once if the preferences flag is set. Otherwise it searches GetStorage.gs in
     * the app's files directory for an "agree_privacy": true entry and, when found, copies that
     * into preferences so later calls return early. A missing or unreadable file counts as no
     * consent.
     */
    fun hasConsent(context: Context): Boolean {
      val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      if (prefs.getBoolean(CONSENT_KEY, false)) return true

      // Fall back to the agree_privacy flag stored in GetStorage.gs.
      val storageFile = File(context.filesDir, "GetStorage.gs")
      val acceptedInStorage = runCatching {
        // The pattern allows any whitespace around the colon; a false value or a non-boolean value
        // does not match.
        storageFile.exists() && Regex("\"agree_privacy\"\\s*:\\s*true").containsMatchIn(storageFile.readText())
      }.getOrDefault(false)
      if (acceptedInStorage) prefs.edit().putBoolean(CONSENT_KEY, true).commit()
      return acceptedInStorage
    }
  }
}
