/* JNI glue for com.mivivio.android.TicketPagerActivity.getBarcode: draws the contents as an
 * Aztec symbol with libzint and returns { width, height, then red, green, blue, alpha per pixel }. */
#include <jni.h>
#include <string.h>
#include <zint.h>

JNIEXPORT jintArray JNICALL
Java_com_mivivio_android_TicketPagerActivity_getBarcode(JNIEnv *env, jobject thiz, jstring contents)
{
    struct zint_symbol *symbol = ZBarcode_Create();
    const char *data = (*env)->GetStringUTFChars(env, contents, NULL);
    jintArray result = NULL;

    symbol->symbology = BARCODE_AZTEC;
    symbol->input_mode = DATA_MODE;
    int ret = ZBarcode_Encode_and_Buffer(symbol, (const unsigned char *) data, (int) strlen(data), 0);
    (*env)->ReleaseStringUTFChars(env, contents, data);

    if (ret >= ZINT_ERROR) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), symbol->errtxt);
    } else {
        int pixels = symbol->bitmap_width * symbol->bitmap_height;
        result = (*env)->NewIntArray(env, 2 + 4 * pixels);
        jint *values = (*env)->GetIntArrayElements(env, result, NULL);
        values[0] = symbol->bitmap_width;
        values[1] = symbol->bitmap_height;
        for (int i = 0; i < pixels; i++) {
            values[2 + 4 * i] = (unsigned char) symbol->bitmap[3 * i];
            values[3 + 4 * i] = (unsigned char) symbol->bitmap[3 * i + 1];
            values[4 + 4 * i] = (unsigned char) symbol->bitmap[3 * i + 2];
            values[5 + 4 * i] = 255;
        }
        (*env)->ReleaseIntArrayElements(env, result, values, 0);
    }

    ZBarcode_Delete(symbol);
    return result;
}
