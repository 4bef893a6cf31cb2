/*
 * Stand-in for the Samsung Knox 2 SDK's container creation parameters (obfuscated as
 * com.b.a.a.a.a): the password rules a new container is created with.
 */
package com.b.a.a.a;

public class a {
    final String name;
    int passwordQuality;
    int minLength;
    int minLowerCase;
    int minUpperCase;
    int minLetters;
    int minNumeric;
    int minSymbols;
    int minNonLetters;

    a(String name) {
        this.name = name;
    }

    public void g(int quality) {
        passwordQuality = quality;
    }

    public void h(int length) {
        minLength = length;
    }

    public void b(int count) {
        minLowerCase = count;
    }

    public void e(int count) {
        minUpperCase = count;
    }

    public void a(int count) {
        minLetters = count;
    }

    public void c(int count) {
        minNumeric = count;
    }

    public void f(int count) {
        minSymbols = count;
    }

    public void d(int count) {
        minNonLetters = count;
    }

    public int getMinLength() {
        return minLength;
    }
}
