/*
 * Filters nodes by a name filter that is either a case-insensitive substring or a glob with * and
 * ?.
 */
package app.scan;

import node.BaseNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileFilter {
    public static BaseNode[] filterByName(BaseNode[] browseFiles, String filter) {
        if (filter == null) {
            // A null filter returns the same array, not a copy.
            return browseFiles;
        }
        String filter2 = filter.toLowerCase();
        boolean wildcard = false;
        int l = filter2.length();
        Pattern pattern = null;
        int i = 0;
        while (true) {
            if (i >= l) {
                break;
            }
            char c = filter2.charAt(i);
            if (c == '*' || c == '?') {
                wildcard = true;
                break;
            }
            i++;
        }
        if (wildcard) {
            // Builds an anchored regex: * becomes .*, ? becomes ., and anything not a letter or
            // digit is escaped, so "a*.txt" gives ^a.*\.txt$.
            StringBuilder sb = new StringBuilder("^");
            for (int i2 = 0; i2 < l; i2++) {
                char c2 = filter2.charAt(i2);
                if (c2 != '*') {
                    if (c2 != '?') {
                        if (!Character.isLetterOrDigit(c2)) {
                            sb.append('\\');
                        }
                    } else {
                        c2 = '.';
                    }
                    sb.append(c2);
                } else {
                    sb.append(".*");
                }
            }
            sb.append('$');
            String expression = sb.toString();
            // Flag 2 is Pattern.CASE_INSENSITIVE.
            pattern = Pattern.compile(expression, 2);
        }
        List<BaseNode> resultList = new ArrayList<>();
        for (BaseNode file : browseFiles) {
            String name = file.getName();
            // A node is kept when the pattern matches or, failing that, when its lowercased name
            // contains the filter literally; an empty filter keeps every node.
            if (pattern == null || !pattern.matcher(name).find()) {
                if (name.toLowerCase().contains(filter2)) {
                    resultList.add(file);
                }
            } else {
                resultList.add(file);
            }
        }
        BaseNode[] resultFiles = new BaseNode[resultList.size()];
        resultList.toArray(resultFiles);
        return resultFiles;
    }
}
