package storage

import android.content.SharedPreferences

typealias KeyValueStore = SharedPreferences.Editor
