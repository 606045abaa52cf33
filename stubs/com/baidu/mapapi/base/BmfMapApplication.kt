// Stand-in for Baidu map's BmfMapApplication: the map SDK is not rebuilt here. A plain
// Application, so that MyApplication starts.
package com.baidu.mapapi.base

import android.app.Application

open class BmfMapApplication : Application()
