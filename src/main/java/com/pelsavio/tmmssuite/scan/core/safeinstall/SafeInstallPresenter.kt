package com.pelsavio.tmmssuite.scan.core.safeinstall

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelsavio.tmmssuite.enterprise.R
import java.io.File

/**
 * The screen of a safe-install session: it says that the package is being scanned, then shows the
 * result and lets the user install a clean package or cancel.
 */
open class SafeInstallPresenter : Fragment() {
    private var message: TextView? = null
    private var installButton: Button? = null
    private var filePath: String? = null
    /** What the screen shows; kept so a view made after the scan started shows it too. */
    private var status: CharSequence? = null
    private var installable = false

    /** Phones keep the dialog upright; tablets may turn it. Asked before the screen is attached. */
    open fun isPortrait(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp < 600

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        message = TextView(context).apply { text = status ?: getString(R.string.safe_install_waiting) }
        installButton = Button(context).apply {
            setText(R.string.safe_install_install)
            isEnabled = installable
            setOnClickListener { install() }
        }
        val cancel = Button(context).apply {
            setText(R.string.safe_install_cancel)
            setOnClickListener { activity?.finish() }
        }
        layout.addView(message)
        layout.addView(installButton)
        layout.addView(cancel)
        return layout
    }

    private fun show(text: CharSequence, canInstall: Boolean) {
        status = text
        installable = canInstall
        message?.text = text
        installButton?.isEnabled = canInstall
    }

    open fun onScanStarted() {
        show(activity?.getString(R.string.safe_install_scanning) ?: return, false)
    }

    open fun onScanResult(result: SafeInstallResult, filePath: String?, appLabel: String?) {
        this.filePath = filePath
        val host = activity ?: return
        val name = appLabel ?: filePath?.let { File(it).name } ?: ""
        val text = if (result.isSafe) {
            host.getString(R.string.safe_install_clean, name)
        } else {
            host.getString(R.string.safe_install_risk, name, result.name)
        }
        show(text, result.isSafe)
    }

    open fun onPermissionDenied(filePath: String?, permission: String) {
        show(activity?.getString(R.string.safe_install_no_permission) ?: return, false)
    }

    /** Hands the scanned package to the system installer. */
    private fun install() {
        val path = filePath ?: return
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(File(path)), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        activity?.finish()
    }
}
