/*
 * Stand-in for libcmirisLib.so, the Talvato iris camera library that com.talvato.sdk.CMI loads
 * before its JNI bridge (libcmiris.so). The project calls nothing in it: it only has to load.
 * The camera itself is played by the stand-in for libcmiris.so (cmiris.c), which stays
 * independent of this library.
 */
int cmirislib_stand_in_loaded(void)
{
    return 1;
}
