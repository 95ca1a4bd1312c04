package org.ralrinex.chat

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.UUID

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private val origin = "https://messenger-host.example:25010"
    private val allowed = "messenger-host.example"
    /**
     * Holds the page's pending file-input callback until onActivityResult for FILES answers it,
     * then it is cleared.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Holds a microphone request while the RECORD_AUDIO dialog is shown;
     * onRequestPermissionsResult grants or denies it.
     */
    private var pendingMic: PermissionRequest? = null
    private val prefs: SharedPreferences by lazy { getSharedPreferences("duochat_native", MODE_PRIVATE) }
    /**
     * Registered as a property initializer, before the activity starts. Whatever the user answers,
     * the result only re-emits the push state.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { emitPushState() }
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ensureNotificationChannel()
        web = WebView(this); setContentView(web)
        // Clear the WebView cache once whenever the stored web cache version is older than the current one.
        if (prefs.getInt("web_cache_version", 0) < 432) { web.clearCache(true); prefs.edit().putInt("web_cache_version", 432).apply() }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.javaScriptCanOpenWindowsAutomatically = false
        // Appends to the WebView's default user agent instead of replacing it.
        web.settings.userAgentString += " DuoChatApp/4.3.2"
        web.webViewClient = object: WebViewClient() {
            override fun onPageFinished(v: WebView, url: String) { super.onPageFinished(v, url); emitPushState() }
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                if (u.scheme == "duochat" && u.host == "notifications") {
                    handleNotificationAction(u.pathSegments.firstOrNull())
                    return true
                }
                // Port -1 means the URL names no port, so https links to the allowed host with no
                // port or port 25010 stay in the WebView, and every other link goes to an external
                // app.
                if (u.scheme == "https" && u.host == allowed && (u.port == 25010 || u.port == -1)) return false
                // If no app can open the link, it is dropped silently, and true still keeps the
                // WebView from loading it.
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: ActivityNotFoundException) {}; return true
            }
        }
        web.webChromeClient = object: WebChromeClient() {
            override fun onPermissionRequest(r: PermissionRequest) {
                // A request from outside the origin prefix, or one that asks for anything besides
                // audio capture (for example audio plus video), is denied entirely.
                if (!r.origin.toString().startsWith(origin) || r.resources.any { it != PermissionRequest.RESOURCE_AUDIO_CAPTURE }) { r.deny(); return }
                runOnUiThread {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) r.grant(r.resources)
                    else { pendingMic = r; requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC) }
                }
            }
            override fun onShowFileChooser(v: WebView, c: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // Any earlier callback is answered with null first, so it is not left waiting when
                // a new chooser replaces it.
                chooser?.onReceiveValue(null); chooser = c
                // If the picker intent cannot start, chooser is cleared and false tells the
                // WebView that no chooser was shown.
                return try { startActivityForResult(p.createIntent().apply { addCategory(Intent.CATEGORY_OPENABLE) }, FILES); true } catch (_: Exception) { chooser = null; false }
            }
        }
        // For example, extra "abc" loads origin + "/?open_chat=abc"; with no extra the origin root
        // loads.
        web.loadUrl(intent.getStringExtra("conversation_id")?.let { "$origin/?open_chat=$it" } ?: origin)
        // Back goes through the web history first and closes the activity only when there is no
        // earlier page.
        onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) { override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() } })
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("duochat_default", "DuoChat", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun firebaseAvailable(): Boolean {
        return try {
            // Firebase counts as available only if the google_app_id string resource exists and
            // initialization returns an app; any Throwable gives false.
            resources.getIdentifier("google_app_id", "string", packageName) != 0 && FirebaseApp.initializeApp(this) != null
        } catch (_: Throwable) { false }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so it counts as granted.
     */
    private fun permissionGranted(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * "initialize" prompts at most once over the app's life and only when not granted; "request"
     * prompts every time until granted, then only reports state; null or unknown actions do
     * nothing.
     */
    private fun handleNotificationAction(action: String?) {
        when (action) {
            "initialize" -> if (!prefs.getBoolean("permission_asked", false) && !permissionGranted()) requestNotificationPermission()
            "request" -> if (permissionGranted()) emitPushState() else requestNotificationPermission()
            "settings" -> startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
        }
    }

    private fun requestNotificationPermission() {
        // The flag is saved before launching, so a dismissed dialog still stops "initialize" from
        // prompting again.
        prefs.edit().putBoolean("permission_asked", true).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) else emitPushState()
    }

    private fun emitPushState() {
        // Granted requires both the runtime permission and notifications turned on for the app in
        // system settings.
        val granted = permissionGranted() && NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (!firebaseAvailable()) { emitToWeb(false, granted, null); return }
        try {
            // The token arrives asynchronously, and each outcome (success, failure or a thrown
            // error) ends in one emitToWeb call.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    prefs.edit().putString("fcm_token", token).apply()
                    emitToWeb(true, granted, token)
                }
                .addOnFailureListener { emitToWeb(false, granted, null) }
        } catch (_: Throwable) { emitToWeb(false, granted, null) }
    }

    private fun emitToWeb(available: Boolean, granted: Boolean, token: String?) {
        // The device id is created on the first emit and stored, so later emits reuse it.
        val deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        // JSONObject.put with a null value removes the key, so the detail has no token field when
        // no token exists.
        val detail = JSONObject()
            .put("available", available)
            .put("permissionGranted", granted)
            .put("token", token)
            .put("deviceId", deviceId)
        // The JSON text is embedded as a JavaScript object literal, and post queues the call on
        // the WebView's thread.
        web.post { web.evaluateJavascript("window.dispatchEvent(new CustomEvent('duo-native-push',{detail:$detail}))", null) }
    }

    override fun onNewIntent(i: Intent) { super.onNewIntent(i); i.getStringExtra("conversation_id")?.let { web.loadUrl("$origin/?open_chat=$it") } }
    /**
     * Re-emits on every return, for example from the notification settings screen, where the user
     * may have changed the state.
     */
    override fun onResume() { super.onResume(); if (::web.isInitialized) emitPushState() }
    /**
     * Grants only when the first result is PERMISSION_GRANTED, and clears pendingMic either way.
     */
    override fun onRequestPermissionsResult(r: Int, p: Array<String>, g: IntArray) { super.onRequestPermissionsResult(r, p, g); if (r == MIC) { pendingMic?.let { if (g.firstOrNull() == PackageManager.PERMISSION_GRANTED) it.grant(it.resources) else it.deny() }; pendingMic = null } }
    /**
     * A cancelled or failed pick gives the callback null.
     */
    override fun onActivityResult(r: Int, c: Int, d: Intent?) { super.onActivityResult(r, c, d); if (r == FILES) { chooser?.onReceiveValue(if (c == Activity.RESULT_OK) WebChromeClient.FileChooserParams.parseResult(c, d) else null); chooser = null } }
    override fun onDestroy() { web.destroy(); super.onDestroy() }
    /**
     * Request codes that separate file chooser results from microphone permission results.
     */
    companion object { const val FILES = 41; const val MIC = 42 }
}
