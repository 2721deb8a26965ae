/*
 * Stand-in for libQt5Core.so, the Qt core library that the Talvato CMI iris SDK
 * (com.talvato.sdk.CMI) loads first. The project calls nothing in it: it only has to load.
 */
int qt5core_stand_in_loaded(void)
{
    return 1;
}
