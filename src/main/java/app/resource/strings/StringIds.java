package app.resource.strings;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * String resource ids under the names that SMSRegService uses; each one is the generated R id.
 */
public final class StringIds {
    public static final int install_cert_fail = R.string.install_cert_fail;
    public static final int hostname_verify_fail = R.string.hostname_verify_fail;
}
