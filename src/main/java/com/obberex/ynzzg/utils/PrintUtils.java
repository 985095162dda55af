package com.obberex.ynzzg.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.obberex.ynzzg.bean.PrintBean;
import com.yanzhenjie.permission.AndPermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙打印: 从已配对的设备中选择打印机, 通过串口协议(SPP)发送 ESC/POS 指令打印
 */
public class PrintUtils {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GBK = Charset.forName("GBK");

    private final Activity activity;

    public PrintUtils(Activity activity) {
        this.activity = activity;
    }

    public void browseBluetoothDevice(PrintBean bean) {
        if (Build.VERSION.SDK_INT >= 31) {
            AndPermission.with(activity)
                    .runtime()
                    .permission(Manifest.permission.BLUETOOTH_CONNECT)
                    .onGranted(permissions -> chooseDevice(bean))
                    .onDenied(permissions -> toast("打印需要蓝牙权限"))
                    .start();
        } else {
            activity.runOnUiThread(() -> chooseDevice(bean));
        }
    }

    private void chooseDevice(PrintBean bean) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            toast("请先打开蓝牙");
            return;
        }
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            toast("没有已配对的蓝牙打印机，请先在系统设置中配对");
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            String name = devices.get(i).getName();
            names[i] = name == null ? devices.get(i).getAddress() : name;
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择打印机")
                .setItems(names, (dialog, which) -> new Thread(() -> print(devices.get(which), bean)).start())
                .show();
    }

    private void print(BluetoothDevice device, PrintBean bean) {
        try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID)) {
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(escPos(bean));
            out.flush();
            toast("打印完成");
        } catch (IOException e) {
            toast("打印失败，请检查打印机");
        }
    }

    /**
     * 初始化, 标题居中加倍, 正文左对齐, 末尾走纸
     */
    static byte[] escPos(PrintBean bean) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40}, 0, 2);
        if (bean.getTitle() != null) {
            out.write(new byte[]{0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11}, 0, 6);
            byte[] title = (bean.getTitle() + "\n").getBytes(GBK);
            out.write(title, 0, title.length);
            out.write(new byte[]{0x1D, 0x21, 0x00, 0x1B, 0x61, 0x00}, 0, 6);
        }
        if (bean.getContent() != null) {
            byte[] content = (bean.getContent() + "\n").getBytes(GBK);
            out.write(content, 0, content.length);
        }
        out.write(new byte[]{0x1B, 0x64, 0x03}, 0, 3);
        return out.toByteArray();
    }

    private void toast(String message) {
        activity.runOnUiThread(() -> ToastUtil.toast(activity, message));
    }
}
