package com.jalvidor.widgettodo.instruction

/**
 * 申明类型
 */
enum class AgreementCase {

    /**
     * 隐私政策
     */
    Privacy,

    /**
     * 用户协议
     */
    Agreement
}
