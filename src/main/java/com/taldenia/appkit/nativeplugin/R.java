package com.taldenia.appkit.nativeplugin;

public final class R {
    private R() {}
}
