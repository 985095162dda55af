/*
 * Runs the shop's account management screen. It shows the shop name, person in charge, contact
 * phone and address from the business endpoint, and the avatar from refreshUserInfo. Tapping the
 * name, person-in-charge or phone row opens one shared edit dialog. The TextView passed in sets
 * the dialog's starting text, input type, length limit and request key. On confirm, only that one
 * field is posted to updateShop, and the screen is then reloaded through updateUI. updateUI also
 * runs on every onResume. Changing the avatar goes through pickOnePhotoCallback: a local preview,
 * then an upload, then the returned URL is saved.
 */
package com.obberex.ynzzg.activity.user

import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.base.BaseAppActivity
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.ServiceProviderInformationBean
import com.obberex.ynzzg.bean.UploadResult
import com.obberex.ynzzg.core.LoginUserMgr
import com.obberex.ynzzg.http.RxHttpUtils
import com.obberex.ynzzg.refreshUserInfo
import com.obberex.ynzzg.utils.AppService
import com.obberex.ynzzg.utils.clickWithTrigger
import com.google.gson.Gson
import com.hmc.utils.GlideUtil
import com.hmc.utils.StringUtils
import com.hmc.widgets.dialog.BaseSuperDialog
import com.hmc.widgets.dialog.SuperDialog
import com.hmc.widgets.dialog.ViewConvertListener
import com.hmc.widgets.dialog.ViewHolder
import kotlinx.android.synthetic.main.activity_user_profile.*

import java.io.File

class UserProfileActivity : BaseAppActivity() {
    override fun initNaviHeadView() {
        addTextViewByIdAndStr(R.id.navi_title_txt, "账户管理")
        initListener()
    }

    private fun initListener() {
        iv_user_avatar.clickWithTrigger {
            pickOnePhoto()
        }
        layout_profile_user_name.clickWithTrigger {
          showEditDialog(tv_profile_user_name,"修改商家名称")
        }
        layout_profile_person_in_charge.clickWithTrigger {
            showEditDialog(tv_profile_user_nam_person_in_charge,"修改负责人")
        }
        ll_phone.clickWithTrigger {
            showEditDialog(tv_profile_user_mobile,"修改联系电话")
        }
    }

    /**
     * The tv argument is matched against the three row ids. If a TextView matches none of them,
     * the dialog keeps its layout defaults and confirm posts an empty map.
     */
    private fun showEditDialog(tv: TextView, title: String) {
        SuperDialog
            .init()
            .setLayoutId(R.layout.dialog_edit)
            .setConvertListener(object : ViewConvertListener {
                override fun convertView(holder: ViewHolder, dialog: BaseSuperDialog) {
                    // Text input for the names, numeric input for the phone number
                    when (tv.id) {
                        // Names are plain text limited to 15 characters. The phone row below uses
                        // numeric input limited to 11 characters.
                        tv_profile_user_name.id -> {
                            (holder.getView(R.id.et_content) as EditText).setRawInputType(InputType.TYPE_CLASS_TEXT)
                            (holder.getView(R.id.et_content) as EditText).filters = arrayOf<InputFilter>(
                                InputFilter.LengthFilter(
                                    15
                                )
                            )
                        }
                        tv_profile_user_nam_person_in_charge.id -> {
                            (holder.getView(R.id.et_content) as EditText).setRawInputType(InputType.TYPE_CLASS_TEXT)
                            (holder.getView(R.id.et_content) as EditText).filters = arrayOf<InputFilter>(
                                InputFilter.LengthFilter(
                                    15
                                )
                            )
                        }
                        tv_profile_user_mobile.id -> {
                            (holder.getView(R.id.et_content) as EditText).setRawInputType(InputType.TYPE_CLASS_NUMBER)
                            (holder.getView(R.id.et_content) as EditText).filters = arrayOf<InputFilter>(
                                InputFilter.LengthFilter(
                                    11
                                )
                            )
                        }

                    }
                    holder.setText(R.id.tv_title, title)
                    // Pre-fills the field with the value currently on screen, then moves the
                    // cursor to its end so typing appends.
                    holder.setText(R.id.et_content, tv.text.toString())
                    (holder.getView(R.id.et_content) as EditText).setSelection((holder.getView(R.id.et_content) as EditText).text.length)

                    holder.setOnClickListener(R.id.tv_confirm) {
                        // The map holds exactly one key, chosen by the row. For example, editing
                        // the person in charge to "Li" posts {"contactName": "Li"}.
                        val map = HashMap<String, Any>()

                        when (tv.id) {
                            tv_profile_user_name.id -> {
                                map["name"] = (holder.getView(R.id.et_content) as EditText).text.toString()
                            }
                            tv_profile_user_nam_person_in_charge.id -> {
                                map["contactName"] = (holder.getView(R.id.et_content) as EditText).text.toString()
                            }
                            tv_profile_user_mobile.id -> {
                                map["contactMobile"] = (holder.getView(R.id.et_content) as EditText).text.toString()

                            }
                        }
                        // Shows the progress dialog before the request. onResponse closes it.
                        mActivity.showDialog()
                        RxHttpUtils.postBody(
                            "http://api.example:28108",
                            "/assets/business/updateShop",
                            map,
                            object : RxHttpUtils.Callback {
                                override fun onError(t: Throwable) {
                                    handleHttpError(t)
                                }

                                override fun onResponse(httpResult: HttpResult<*>) {
                                    mActivity.closeDialog()
                                    // The edit dialog closes on any response, whether it succeeded
                                    // or failed.
                                    dialog.dismiss()
                                    if (httpResult.isSuccess()) {
                                     // Success does not copy the typed text into tv. Instead it
                                     // re-fetches, so the screen shows what the server stored.
                                     updateUI()
                                    } else {
                                        handleHttpResp(httpResult)
                                    }
                                }
                            })

                    }
                    holder.setOnClickListener(R.id.tv_cancel) {
                        dialog.dismiss()
                    }
                }
            })
            .setDimAmount(0.3f)
            .setOutCancel(true)
            .show(supportFragmentManager)
    }


    override fun getLayoutResId(): Int {
        return R.layout.activity_user_profile
    }

    override fun onResume() {
        super.onResume()

        updateUI()
    }

    /**
     * Starts two independent requests whose completion order is not fixed. The business request
     * sets the three editable fields and the address. The user-info callback fills the phone only
     * while it is still blank.
     */
    fun updateUI() {
        refreshUserInfo {
            // Stores the fresh user info in the LoginUserMgr singleton, so later reads see the
            // current avatar and phone.
            LoginUserMgr.getInstance().userInfo = it
            GlideUtil.loadImage(mActivity, it.avatar, R.mipmap.user_header_def, iv_user_avatar)

            // 联系电话以商家信息为准，没有时才显示本人手机号
            if (tv_profile_user_mobile.text.isBlank()) {
                tv_profile_user_mobile.text = it.phone
            }

        }

        // The business lookup is sent with no query parameters.
        val map = HashMap<String, Any>()

        mActivity.showDialog()
        RxHttpUtils.get("http://api.example:28108", "/assets/business/getAssetsBusiness", map, object : RxHttpUtils.Callback {
            override fun onError(t: Throwable) {
                handleHttpError(t)
            }

            override fun onResponse(httpResult: HttpResult<*>) {
                mActivity.closeDialog()
                if (httpResult.isSuccess() && null != httpResult.data) {
                    // httpResult.data is untyped, so it is serialised to JSON and parsed back as
                    // ServiceProviderInformationBean to read its fields.
                    val serviceInfo =
                        JSONObject.parseObject(JSONObject.toJSONString(httpResult.data), ServiceProviderInformationBean::class.java)

                    tv_profile_user_name.text = serviceInfo.name
                    tv_profile_user_nam_person_in_charge.text = serviceInfo.contactName
                    tv_profile_user_mobile.text = serviceInfo.contactMobile
                    tv_address.text = serviceInfo.fullArea


                } else {
                    handleHttpResp(httpResult)
                }
            }
        })
    }

    /**
     * The picked file is shown at once as a preview. If the upload returns nothing, the preview
     * stays on screen but no avatar URL is saved.
     */
    override fun pickOnePhotoCallback(file: File) {
        super.pickOnePhotoCallback(file)

        GlideUtil.loadImage(mActivity, file.path, R.mipmap.user_header_def, iv_user_avatar)

        AppService.uploadFile(this, file) {
            if (StringUtils.isNotNull(it)) {
                // Converts the untyped upload result into UploadResult the same way,
                // round-tripping it through Gson JSON, to get its url.
                val picUrl = Gson().fromJson(Gson().toJson(it), UploadResult::class.java).url

                saveUserAvatar(picUrl)
            }
        }
    }

    private fun saveUserAvatar(url: String) {
        // The cached avatar changes before updateUserInfo answers, so the local value does not
        // wait for the server.
        LoginUserMgr.getInstance().userInfo.avatar = url
        AppService.updateUserInfo(this, url, "") { result: Any ->
            if (StringUtils.isNotNull(result)) {
                // The callback result is cast to HttpResult, and its msg is shown as a toast.
                toasty((result as HttpResult<*>).msg)
            }
        }
    }


}
