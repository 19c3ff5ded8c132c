/*
 * Builds a dropdown list of audio routes under an anchor view and reports the chosen route type to
 * a listener. Each show() asks AudioSwitchManager for the current route and the connected
 * headsets, builds RouteItems for an AudioRouteAdapter, and creates a new ListPopupWindow that
 * closes itself after a pick.
 */
package com.misanix.tools.call.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ListPopupWindow;

import com.misanix.tools.call.R;
import com.misanix.tools.call.manager.AudioSwitchManager;

import java.util.ArrayList;
import java.util.List;

public class AudioRoutePopup {
    public interface OnRouteSelectedListener {
        void onRouteSelected(int type);
    }
    private OnRouteSelectedListener listener;

    public void setListener(OnRouteSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 显示音频路由切换弹窗
     * @param context 上下文
     * @param anchor 锚点视图
     */
    public void show(Context context, View anchor) {
        List<AudioRouteAdapter.RouteItem> items = new ArrayList<>();
        // Route codes used here are 3 with the Bluetooth icon, 1 receiver, 2 speaker and 4 wired
        // headset. An item is checked when its code equals currentRoute, and the codes are
        // distinct, so at most one item is checked.
        int currentRoute = AudioSwitchManager.getInstance().getCurrentRoute();
        // 依次将蓝牙、听筒、扬声器、有线耳机加入列表
        if (AudioSwitchManager.getInstance().hasBluetoothHeadset()) {
            items.add(new AudioRouteAdapter.RouteItem(R.mipmap.ic_bluetooth, "蓝牙", 3, currentRoute == 3));
        }
        items.add(new AudioRouteAdapter.RouteItem(R.mipmap.ic_receiver, "听筒", 1, currentRoute == 1));
        items.add(new AudioRouteAdapter.RouteItem(R.mipmap.ic_speaker, "扬声器", 2, currentRoute == 2));
        if (AudioSwitchManager.getInstance().hasWiredHeadset()) {
            items.add(new AudioRouteAdapter.RouteItem(R.mipmap.ic_wired_headset, "耳机", 4, currentRoute == 4));
        }
        // 创建适配器
        AudioRouteAdapter adapter = new AudioRouteAdapter(items);
        ListPopupWindow listPopup = new ListPopupWindow(context);
        listPopup.setAnchorView(anchor); // 设置锚点
        listPopup.setAdapter(adapter);   // 设置适配器
        listPopup.setWidth(dpToPx(context, 150)); // 设置宽度
        listPopup.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT); // 高度自适应
        listPopup.setModal(true); // 模态，点击外部自动消失
        listPopup.setBackgroundDrawable(context.getDrawable(R.drawable.bg_popup_audio_route)); // 设置背景
        // A negative offset lifts the popup 10dp up toward the anchor.
        listPopup.setVerticalOffset(-dpToPx(context, 10)); // 垂直偏移，控制弹窗位置
        // 设置item点击事件
        listPopup.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // position indexes the same items list that the adapter shows, so it maps straight
                // to the row's route code. With no listener set, a click only closes the popup.
                listener.onRouteSelected(items.get(position).type);
            }
            listPopup.dismiss();
        });
        listPopup.show();
    }

    private int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
