/*
 * Supplies the app's legal texts: privacy() and terms() return string resources, while licenses()
 * builds the licence page. It cuts the HarmonyOS Sans section out of the inline LICENSES text and
 * passes it, with the Noto notice, as arguments to a format resource. The inline PRIVACY, TERMS
 * and LICENSES strings are built when the object is first used. Of these, only LICENSES feeds a
 * method, so its wording is the only one that changes what these methods return.
 */
package com.alvivio.bajiapp

import android.content.Context

/**
 * 隐私政策 / 服务条款 / 开源许可 正文
 */
object LegalText {

    /**
     * Returns whatever the resource holds for the context's current configuration, and nothing is
     * cached here, so each call resolves it again.
     */
    fun privacy(context: Context): String = context.getString(R.string.legal_privacy_body)

    fun terms(context: Context): String = context.getString(R.string.legal_terms_body)

    fun licenses(context: Context): String {
        val harmonyOsLicense = LICENSES.substringAfter("License Notice")
        // The two values fill the resource's placeholders by position, with NOTO_NOTICE first and
        // the HarmonyOS section second. The "License Notice" heading is added back because
        // substringAfter removed it.
        return context.getString(
            R.string.legal_licenses_body,
            NOTO_NOTICE,
            "License Notice\n$harmonyOsLicense",
        )
    }

    /**
     * Kept apart from R.string.legal_privacy_body: privacy() reads only the resource, so edits
     * here do not reach it. trimIndent strips the shared leading indentation and the blank first
     * and last lines.
     */
    val PRIVACY = """
        示例科技（SAMPLETEK）尊重并保护用户隐私。

        一、我们收集的信息
        本 App 不出售、不用于广告，也不与第三方共享您的个人信息。
        • 蓝牙：仅用于发现并连接您的尾标设备。
        • 本地网络：仅用于在您手机与设备之间本地传输图片/视频，数据不经过我们的服务器。
        • 相册：仅在您主动选择时读取所选图片/视频，并仅用于发送到您的设备。
        • 本地缓存：素材缩略图等仅保存在本机，可随时在“设置 > 素材缓存 > 清除”删除。
        • 应用更新：仅在您主动检查更新或下载更新时访问示例科技更新服务，并发送应用版本、Android 系统版本、设备型号及 Android 系统提供的应用范围设备标识，用于判断版本兼容性、统计更新结果和排查失败原因。

        二、数据存储
        蓝牙设备信息、相册素材和素材缓存仅保存在您的设备本地。应用更新所需的最少诊断信息仅在更新流程中传输，不包含您的相册内容、视频、字幕或蓝牙设备素材。

        三、联系我们
        如有疑问，请通过应用商店页面提供的方式联系开发者。
    """.trimIndent()

    /**
     * Same arrangement as PRIVACY: terms() returns R.string.legal_terms_body, not this string.
     */
    val TERMS = """
        欢迎使用示例科技（SAMPLETEK）App。使用本应用即表示您同意以下条款：

        一、服务说明
        本 App 是配套“汽车电子尾标”硬件的控制工具，用于连接设备、传输图片/视频/字幕、调整设备显示。

        二、使用规范
        • 请勿上传含有违法、侵权或不当内容的素材。
        • 您应对自行上传到设备的内容负责。

        三、免责声明
        本 App 按“现状”提供。因设备固件、网络环境等因素导致的传输失败，开发者将尽力优化但不作绝对保证。

        四、条款更新
        我们可能不时更新本协议，更新后继续使用即视为接受。
    """.trimIndent()

    /**
     * licenses() relies on the first occurrence of "License Notice" being the HarmonyOS heading.
     * Everything after it is carried into the licence page, and everything before it is not.
     */
    val LICENSES = """
        本 App 使用了以下开源素材，特此致谢并保留其版权与许可声明。

        一、内置动态表情
        本 App 的内置动态表情来自 Google「Noto Animated Emoji」项目，依据 SIL Open Font License 1.1（OFL 1.1）使用，允许免费商用。

        Noto Emoji
        Copyright © Google LLC.
        Licensed under the SIL Open Font License, Version 1.1.
        Project: https://googlefonts.github.io/noto-emoji-animation/
        License: https://scripts.sil.org/OFL

        二、许可要点
        • 这些素材依据 OFL 1.1 随本 App 一同免费分发，可用于商业用途。
        • 我们仅将其作为 App 的组成部分附带提供，未单独出售。
        • 本声明用于满足 OFL 1.1 关于保留版权与许可声明的要求。

        The above assets are licensed under the SIL Open Font License 1.1.
        This license is available with a FAQ at: https://scripts.sil.org/OFL

        三、HarmonyOS Sans 字体
        本 App 的底部导航使用 HarmonyOS Sans SC 字体，字体文件未作修改，并作为 App 的组成部分随软件一同分发。

        License Notice
        Copyright 2021 Huawei Device Co., Ltd.
        HarmonyOS Sans Fonts Software is licensed under HarmonyOS Sans Fonts License Agreement.

        --------------------------------------------------------------------------------
        HarmonyOS Sans Fonts License Agreement

        THIS HARMONYOS SANS FONTS LICENSE AGREEMENT ("AGREEMENT") IS A LEGAL AGREEMENT BETWEEN YOU (EITHER A SINGLE INDIVIDUAL, OR SINGLE LEGAL ENTITY) AND HUAWEI DEVICE CO., LTD.( "LICENSOR")FOR THE USE OF THE HARMONYOS SANS FONTS ACCOMPANYING THIS AGREEMENT.BY DOWNLOADING,COPYING OR OTHERWISE USING HARMONYOS SANS FONTS YOU INDICATE THAT YOU AGREE TO BE BOUND BY ALL OF THE TERMS OF THIS AGREEMENT. IF YOU DO NOT AGREE TO THE TERMS OF THIS AGREEMENT, YOU MAY NOT DOWNLOAD, COPY OR OTHERWISE USE THE HARMONYOS SANS FONTS, AND YOU SHALL PROMPTLY DESTROY AND DELETE ALL THE HARMONYOS SANS FONTS.

        1.Definition
        "HarmonyOS Sans Fonts" shall mean the collection of fonts software components provided by Licensor under this Agreement and clearly marked as "HarmonyOS Sans".

        "YOU" shall mean an individual or legal entity exercising permissions granted by this Agreement.

        2.GRANT OF LICENSE

        Subject to the terms and conditions of this Agreement, Licensor hereby grant YOU a non-transferable, non-exclusive, royalty-free, revocable, worldwide copyright license to use,copy, merge, embed, bundle, redistribute and/or sell unmodified copies of HarmonyOS Sans Fonts with any software except for fonts software，subject to the following conditions:
        1)YOU shall make a prominent notice in the software to state that HarmonyOS Sans Fonts are used.
        2)YOU may not make any modifications to HarmonyOS Sans Fonts or any of their individual components.
        3)Neither HarmonyOS Sans Fonts nor any of their individual components may be redistributed or sold in a stand-alone base. This limitation does not apply to any work created by using HarmonyOS Sans Fonts. You can freely distribute or sell your work, such as materials, logos, application software etc. created by using HarmonyOS Sans Fonts.
        4)YOU shall retain the copyright notice and this Agreement in any copies of HarmonyOS Sans Fonts.

        3.Termination
        This Agreement will be automatically terminated if YOU breach any of this Agreement.

        4.NO WARRANTY
        YOU AGREE THAT THE HARMONYOS SANS FONTS ARE PROVIDED BY LICENSOR ON AN "AS IS" BASIS. LICENSOR MAKES NO WARRANTY, EXPRESSED OR IMPLIED OR STATUTORY, WITH RESPECT TO ANY OF THE HARMONYOS SANS FONTS, INCLUDING WITHOUT LIMITATION, ANY IMPLIED WARRANTIES OF MERCHANTABILITY, SATISFACTORY QUALITY, FITNESS FOR A PARTICULAR PURPOSE OR NON-INFRINGEMENT.

        5.NO LIABILITY

        IN NO EVENT SHALL LICENSOR BE LIABLE FOR ANY DIRECT OR INDIRECT, SPECIAL, INCIDENTAL OR CONSEQUENTIAL DAMAGES (INCLUDING WITHOUT LIMITATION, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) ARISING IN ANY WAY OUT OF THE USE OF OR INABILITY TO USE HARMONYOS SANS FONTS, WHETHER UNDER THEORY OF CONTRACT, TORT (INCLUDING NEGLIGENCE), STRICT LIABILITY OR OTHER LEGAL THEORY, EVEN IF LICENSOR HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.

        YOU EXPRESSLY ASSUME ALL LIABILITIES AND RISKS FOR USE OF HARMONYOS SANS FONTS. SHOULD THE HARMONYOS SANS FONTS PROVE DEFECTIVE, YOU ASSUME THE ENTIRE COST OF ALL NECESSARY SERVICING, REPAIR OR CORRECTION.
    """.trimIndent()

    /**
     * A separate copy of the Noto lines found in LICENSES, passed whole as the first format
     * argument. licenses() never takes Noto text from LICENSES, so an edit to either copy does not
     * change the other.
     */
    private val NOTO_NOTICE = """
        Noto Emoji
        Copyright © Google LLC.
        Licensed under the SIL Open Font License, Version 1.1.
        Project: https://googlefonts.github.io/noto-emoji-animation/
        License: https://scripts.sil.org/OFL

        The above assets are licensed under the SIL Open Font License 1.1.
        This license is available with a FAQ at: https://scripts.sil.org/OFL
    """.trimIndent()
}
