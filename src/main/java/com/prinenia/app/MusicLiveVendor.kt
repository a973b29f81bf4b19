package com.prinenia.app

/** 机型厂商：决定媒体通知走流体云、超级岛还是原子岛。 */
enum class MusicLiveVendor { XIAOMI, VIVO, OPPO, OTHER }
