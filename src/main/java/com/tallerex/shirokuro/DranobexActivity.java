package com.tallerex.shirokuro;

import android.os.Bundle;

import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;
import com.unity3d.player.UnityPlayer;

public class DranobexActivity extends BsmoBaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダッシュボードの表示
        BsmoDashboard.go(this);

        // Finishes right after opening the dashboard, so onDestroy sends dranobexClose to the
        // StartUp object.
        finish();
    }

    @Override
    protected void onDestroy() {
        // bushimoの終了をUnityに通知
        UnityPlayer.UnitySendMessage("StartUp", "dranobexClose", "");
        super.onDestroy();
    }
}
