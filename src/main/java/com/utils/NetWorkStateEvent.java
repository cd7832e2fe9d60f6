package com.utils;

/**
 * 网络状态改变的广播
 */
public class NetWorkStateEvent {
}
