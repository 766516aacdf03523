/* Stand-in for photofilters' native library NativeImageProcessor: empty, so that System.loadLibrary finds it. */
