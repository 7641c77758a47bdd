package com.eldanex.wlcg_catchcrash;

//占位类
public final class R {
    private R(){

    }
}
