/*
 * Reads an Alipay authorisation result map. resultStatus is copied, while result is split on "&"
 * and its result_code and auth_code parts are matched by prefix. Each value goes through
 * removeBrackets, which strips the quotes only when asked.
 */
package sc.com.redenvelopes.model;

import java.util.Map;

/**
 * The result map of an Alipay authorisation: resultStatus and result, where result is a
 * "key=value&key=value" string holding result_code ("200" = granted) and auth_code. With
 * removeBrackets the values lose their surrounding quotes.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    /**
     * A null map leaves all three fields null; parts with neither prefix are ignored and a
     * repeated key keeps its last value.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result != null) {
            // Example: result_code="200"&auth_code="abc" with removeBrackets true gives resultCode
            // 200 and authCode abc, both without quotes.
            for (String part : result.split("&")) {
                if (part.startsWith("result_code=")) {
                    resultCode = removeBrackets(part.substring("result_code=".length()), removeBrackets);
                } else if (part.startsWith("auth_code=")) {
                    authCode = removeBrackets(part.substring("auth_code=".length()), removeBrackets);
                }
            }
        }
    }

    /**
     * At most one quote is removed at each end; a value that is a lone quote ends as an empty
     * string.
     */
    private String removeBrackets(String str, boolean remove) {
        if (remove && str != null) {
            if (str.startsWith("\"")) {
                str = str.substring(1);
            }
            if (str.endsWith("\"")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
