/*
 * Declares two image-binding overloads for an ImageView and an int-to-int width helper;
 * implementers decide how each is used.
 */
package com.solverel.perfectpower.adapter;

import android.widget.ImageView;

/**
 * @Description 设置适配器监听
 */

public interface AdapterMethod {

    public abstract void setimage(String url,ImageView img, int num);
    
    public abstract void setimage(String url, ImageView img,
            int defaltbgrecours, int displayedbgrecours);
    
    public int getmyw(int length);
    
}
