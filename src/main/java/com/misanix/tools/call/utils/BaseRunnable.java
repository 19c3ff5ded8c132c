package com.misanix.tools.call.utils;

/**
 * 基础 Runnable
 */
abstract class BaseRunnable implements Runnable {
  
}
