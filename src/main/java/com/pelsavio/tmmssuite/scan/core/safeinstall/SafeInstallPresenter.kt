package com.pelsavio.tmmssuite.scan.core.safeinstall

import android.content.Intent
import android.content.res.Configuration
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

    /** Phones keep the dialog upright; tablets may turn it. */
    open fun isPortrait(): Boolean = resources.configuration.smallestScreenWidthDp < 600 ||
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        message = TextView(context).apply { setText(R.string.safe_install_waiting) }
        installButton = Button(context).apply {
            setText(R.string.safe_install_install)
            isEnabled = false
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

    open fun onScanStarted() {
        message?.setText(R.string.safe_install_scanning)
    }

    open fun onScanResult(result: SafeInstallResult, filePath: String?, appLabel: String?) {
        this.filePath = filePath
        val name = appLabel ?: filePath?.let { File(it).name } ?: ""
        message?.text = if (result.isSafe) {
            getString(R.string.safe_install_clean, name)
        } else {
            getString(R.string.safe_install_risk, name, result.name)
        }
        installButton?.isEnabled = result.isSafe
    }

    open fun onPermissionDenied(filePath: String?, permission: String) {
        message?.setText(R.string.safe_install_no_permission)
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
