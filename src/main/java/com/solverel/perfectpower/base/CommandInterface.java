/*
 * Five no-argument hooks; the base activities implement closekey to hide the keyboard.
 */
package com.solverel.perfectpower.base;

/**
 * @Description 设置activity监听
 */

public interface CommandInterface {

    public void initview();

    public void setclick();

    public void inputlistener();

    public void initdata();

    public void closekey();

}
