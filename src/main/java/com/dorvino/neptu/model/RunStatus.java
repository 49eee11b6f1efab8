/*
 * The three states a run moves through: waiting, running and finished.
 */
package com.dorvino.neptu.model;

public enum RunStatus {
    /**
     * 等待运行
     */
    Waiting,

    /**
     * 正在运行
     */
    Running,

    /**
     * 运行结束
     */
    Completion
}
