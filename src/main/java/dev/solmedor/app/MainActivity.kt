package dev.solmedor.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.play.core.review.ReviewManagerFactory
import dev.solmedor.app.data.ApkIcons
import dev.solmedor.app.data.Looks
import dev.solmedor.app.data.RatingStore
import dev.solmedor.app.data.ShareCard
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.data.UpdateCheck
import dev.solmedor.app.data.Wallpaper
import dev.solmedor.app.data.WinkleFeedback
import dev.solmedor.app.data.caption
import dev.solmedor.app.net.AdbBackend
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.app.net.Discovery
import dev.solmedor.app.ui.Host
import dev.solmedor.app.ui.TidyApp
import dev.solmedor.app.ui.TidyTheme
import dev.solmedor.core.flow.Step
import dev.solmedor.core.ops.RemoteKey
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The app shell: it wires the Android platform (discovery, the APK-embedded
 * launcher lists, the on-disk key store) into [WizardViewModel].
 */
class MainActivity : ComponentActivity() {
    private val vm: WizardViewModel by viewModels { vmFactory(this) }

    /**
     * This is lazy, so the install-id file is only touched when feedback is first built.
     */
    private val feedback by lazy {
        WinkleFeedback(
            "0.9.0+11", "${Build.MANUFACTURER} ${Build.MODEL}", "Android ${Build.VERSION.RELEASE}", installId(),
            endpoint = System.getProperty("solmedor.feedback.url") ?: WinkleFeedback.ENDPOINT,
        )
    }

    private val host by lazy {
        Host(
            sendFeedback = { f, withLogs ->
                val logs = if (withLogs) runCatching { vm.exportLogs(File(cacheDir, "share"), "0.9.0").readText() }.getOrNull() else null
                feedback.send(f.copy(log = logs))
            },
            renderCard = { s -> ShareCard(this@MainActivity, vm.ui.value.icons).render(s) },
            shareCard = { s ->
                val file = ShareCard(this@MainActivity, vm.ui.value.icons).save(s, File(cacheDir, "share"))
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TEXT, s.caption())
                    // Without this flag, the receiving app cannot read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(send, "Share your SolmeDor card"))
            },
            openStar = {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://git.example/solmedor/solmedor"))) }
            },
            openUrl = { url ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            },
            rating = RatingStore(File(filesDir, "rating.json")),
            requestReview = this@MainActivity::requestReview,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Back walks the whole wizard, then exits the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback is always enabled, so the default back handling never runs. It
                // finishes only when vm.back() reports nothing left to step back to.
                if (!vm.back()) finish()
            }
        })
        setContent {
            TidyTheme {
                val state by vm.ui.collectAsStateWithLifecycle()
                // Remembering the reference keeps the same lambda across recompositions.
                TidyApp(state, vm, remember(this@MainActivity) { this@MainActivity::shareLogs }, host)
            }
        }
    }

    /**
     * REMOTE step: physical volume → VOLUME_UP/DOWN. Returns true so the system
     * doesn't also change the media volume.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val up = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
        val down = event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        // Volume keys are taken over only on the REMOTE step. Both the down and up events are
        // consumed so the system volume never moves, but only ACTION_DOWN sends a key; a held key
        // repeats ACTION_DOWN, so holding sends repeated presses.
        if ((up || down) && vm.ui.value.wizard.step == Step.REMOTE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                vm.press(if (up) RemoteKey.VOLUME_UP else RemoteKey.VOLUME_DOWN)
            }
            return true // swallow both down and up
        }
        return super.dispatchKeyEvent(event)
    }

    /** A stable per-install id, created on first use. */
    private fun installId(): String {
        val f = File(filesDir, "install-id")
        // A missing, unreadable or blank file all lead to a new id. If the write below fails, the
        // id is not kept, and the next call makes another one.
        val existing = runCatching { f.readText().trim() }.getOrNull()
        if (!existing.isNullOrEmpty()) return existing
        val fresh = UUID.randomUUID().toString()
        runCatching { f.writeText(fresh) }
        return fresh
    }

    /**
     * Best-effort in-app review. On a Play install it shows the native sheet; otherwise,
     * or if the review flow fails, it opens the app's page in the Play Store app,
     * falling back to the Play web page.
     */
    private fun requestReview() {
        val pkg = packageName
        fun openStore() {
            val market = runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
            }
            // A market: URI with no handler throws from startActivity, and that failure is what
            // triggers the web fallback.
            if (market.exceptionOrNull() != null) { // Play app absent: fall back to the web page
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
                }
            }
        }
        // Only Play installs can use the in-app review API. A null or other installer goes
        // straight to the store page.
        if (installerOf(pkg) != UpdateCheck.PLAY_STORE) { openStore(); return } // no in-app API off-Play
        val mgr = ReviewManagerFactory.create(this)
        // The request completes asynchronously. A failed request falls back to the store page, but
        // a successful launch is not checked further.
        mgr.requestReviewFlow().addOnCompleteListener { req ->
            if (req.isSuccessful) mgr.launchReviewFlow(this, req.result) else openStore()
        }
    }

    /** The installing store package, or null if unknown. */
    private fun installerOf(pkg: String): String? = runCatching {
        // Below API 30 the deprecated call is the only option. An unknown package throws, which
        // runCatching turns into null.
        if (Build.VERSION.SDK_INT >= 30) packageManager.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") packageManager.getInstallerPackageName(pkg)
    }.getOrNull()

    /** Minimal GET for the update check. Null on any failure (best-effort). */
    private fun httpGet(url: String): String? = runCatching {
        // Connecting and each read are each capped at 8000 ms.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "SolmeDor/0.9.0")
        }
        try {
            // Any status other than 200 yields null rather than a body.
            if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Export the diagnostic log and hand it to the share sheet, so the user can send
     * a bug report by any means.
     */
    private fun shareLogs() {
        val file = vm.exportLogs(File(cacheDir, "share"), "0.9.0")
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "SolmeDor log")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, "Share logs"))
    }

    companion object {
        /** Builds the ViewModel from the application's files, assets and package info. */
        internal fun vmFactory(activity: MainActivity): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    val app = activity.application
                    val store = Store(app.filesDir)
                    val trace = Trace(store.logsDir)
                    // Built on first use.
                    val backend = lazy {
                        AdbBackend(Discovery(app, trace::log), store.keyFile, trace::log)
                    }
                    val deviceIcons = ApkIcons(app, store)
                    val apkLabels = ApkIcons(app, store)
                    WizardViewModel(
                        store = store,
                        trace = trace,
                        real = { backend.value },
                        // The demo TV lends the phone's own APK files for the icons it shows.
                        demo = DemoBackend(phoneApk = { pkg -> apkFile(activity, pkg) }),
                        lists = { Store.loadLists(app.assets) },
                        // Load the adopted launcher's APK from assets/launcher/.
                        launcherApk = { launcher ->
                            runCatching { app.assets.open("launcher/${launcher.asset}").use { it.readBytes() } }.getOrNull()
                        },
                        iconFromApk = deviceIcons::iconFromApk,
                        labelFromApk = apkLabels::labelFromApk,
                        // Only created when the installer calls for an app-driven update check.
                        updates = if (!UpdateCheck.needed(activity.installerOf(app.packageName))) {
                            null
                        } else {
                            UpdateCheck(
                                store.updateFile, "0.9.0", fetch = { u -> activity.httpGet(u) },
                                url = System.getProperty("solmedor.update.url") ?: UpdateCheck.LATEST_URL,
                            )
                        },
                        looks = { id -> Looks.load(app.assets, id) },
                        photoWallpaper = { picked ->
                            Wallpaper.fromPhoto(picked.size) { picked.open() }
                        },
                    )
                }
            }

        /** The installed package's APK file, or null if it can't be resolved. */
        private fun apkFile(
            activity: MainActivity,
            pkg: String,
        ): File? = runCatching {
            File(activity.packageManager.getApplicationInfo(pkg, 0).sourceDir)
        }.getOrNull()
    }
}
