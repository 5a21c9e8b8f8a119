package com.tallerex.shirokuro;

import android.os.Bundle;

import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.unity3d.player.UnityPlayer;

public class DranobexLoginActivity extends BsmoBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 認証処理
        Dranobex.getSharedInstance().authorization(this);

        // Finishes right after starting authorization, so onDestroy sends dranobexLoginClose to the
        // StartUp object.
        finish();
    }

    @Override
    protected void onDestroy() {
        // bushimoログインの終了をUnityに通知
        UnityPlayer.UnitySendMessage("StartUp", "dranobexLoginClose", "");

        super.onDestroy();
    }

}
