/*
 * The engine's name and version, as getApplicationInfo returns them.
 */
package dataModels;

import lombok.Data;

@Data
public class ApplicationInfo {
    private String name;
    private String version;
}
