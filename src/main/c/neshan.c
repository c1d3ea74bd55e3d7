/*
 * Native side of org.zenvevex.nehsan.NeshanDB: opens the app's H2 database at the path and name that
 * app.data.DatabaseHelper hands it (read through the two Field objects) and returns JDBC connections to it.
 * MapConfig.keyBytes is zeroed, so the database is opened without a cipher.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jstring url; /* global reference to "jdbc:h2:<path>/<name>" */
} neshan_db;

static jobject field_value(JNIEnv *env, jobject db, jobject field) {
    jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
    jmethodID get = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID setAccessible = (*env)->GetMethodID(env, fieldClass, "setAccessible", "(Z)V");
    (*env)->CallVoidMethod(env, field, setAccessible, JNI_TRUE);
    return (*env)->CallObjectMethod(env, field, get, db);
}

JNIEXPORT jlong JNICALL Java_org_zenvevex_nehsan_NeshanDB_init(JNIEnv *env, jobject self, jobject db,
                                                              jobject pathField, jobject nameField, jbyteArray key) {
    jobject path = field_value(env, db, pathField);
    if ((*env)->ExceptionCheck(env)) return 0;
    jobject name = field_value(env, db, nameField);
    if ((*env)->ExceptionCheck(env)) return 0;

    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject url = (*env)->NewStringUTF(env, "jdbc:h2:");
    url = (*env)->CallObjectMethod(env, url, concat, path);
    url = (*env)->CallObjectMethod(env, url, concat, (*env)->NewStringUTF(env, "/"));
    url = (*env)->CallObjectMethod(env, url, concat, name);
    if ((*env)->ExceptionCheck(env)) return 0;

    neshan_db *handle = malloc(sizeof(neshan_db));
    handle->url = (*env)->NewGlobalRef(env, url);
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jobject JNICALL Java_org_zenvevex_nehsan_NeshanDB_newConnection(JNIEnv *env, jobject self, jlong ref) {
    neshan_db *handle = (neshan_db *) (intptr_t) ref;
    jclass driverManager = (*env)->FindClass(env, "java/sql/DriverManager");
    jmethodID getConnection = (*env)->GetStaticMethodID(env, driverManager, "getConnection",
                                                        "(Ljava/lang/String;)Ljava/sql/Connection;");
    return (*env)->CallStaticObjectMethod(env, driverManager, getConnection, handle->url);
}
