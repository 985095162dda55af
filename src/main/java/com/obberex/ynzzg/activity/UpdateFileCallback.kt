/*
 * Receives APK download events for HomeActivity. It shows the percentage in the dialog and closes
 * the dialog at 100 percent. It hands the finished file path to HomeActivity.install, and on error
 * deletes the partial file at apkPath and tells the user.
 */
package com.obberex.ynzzg.activity

import com.obberex.ynzzg.R
import com.obberex.ynzzg.http.RxHttpUtils
import com.hmc.widgets.dialog.BaseSuperDialog
import com.hmc.widgets.dialog.ViewHolder
import java.io.File

class UpdateFileCallback(
    private val homeActivity: HomeActivity,
    private val holder: ViewHolder,
    private val dialog: BaseSuperDialog
) : RxHttpUtils.FileCallback {
    override fun onResponse(path: String?) {
        homeActivity.install(path)
    }

    override fun onProgressUpdate(progress: Int, totalSize: Long, downloaded: Long) {
        // View and dialog work is posted to the UI thread so it is valid whichever thread reports
        // progress.
        homeActivity.runOnUiThread{
            holder.setText(R.id.tv, "正在下载，请稍后...当前进度$progress%")
            if(progress >= 100){
                dialog.dismiss()
            }
        }

    }

    override fun onError(t: Throwable?) {
        if (File(homeActivity.apkPath).exists()) {
            File(homeActivity.apkPath).delete()
        }
        homeActivity.runOnUiThread {
            dialog.dismiss()
            homeActivity.toasty("下载失败，请稍后重试")
        }
    }

}
