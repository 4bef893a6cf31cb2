/*
 * Stand-in for the Samsung Knox 2 SDK's container creation parameters (obfuscated as
 * com.b.a.a.a.a): the name that a container is created with; the password rules of a new
 * container are taken and not kept.
 */
package com.b.a.a.a;

public class a {
    final String name;

    a(String name) {
        this.name = name;
    }

    public void g(int quality) {
    }

    public void h(int length) {
    }

    public void b(int count) {
    }

    public void e(int count) {
    }

    public void a(int count) {
    }

    public void c(int count) {
    }

    public void f(int count) {
    }

    public void d(int count) {
    }
}
