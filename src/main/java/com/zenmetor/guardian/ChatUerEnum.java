/*
 * Three package-private states, online, offline and away, with no fields or methods.
 */
package com.zenmetor.guardian;

enum ChatUerEnum {
    ONLINE,
    OFFLINE,
    AWAY
}
