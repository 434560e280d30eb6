package hydraulic.factory.utils.testing

import hydraulic.shell.Shell
import java.nio.file.Path

/**
 * Unpacks a deb in the shell's current directory into `data` and `control` subdirectories, and
 * returns that directory.
 */
internal class UnpackDeb(private val shell: Shell, private val archive: Path) : () -> Path {

    override fun invoke(): Path {
        // Extract the archive itself, revealing the data and control tarballs
        shell.unzip(archive)

        // Inflate the data tarball in `./data` and set read/execute permissions on
        // directories and files
        val dataTar = shell
            .ls("data.tar*")
            .single()

        // `single()` throws unless exactly one data tarball is present, whatever its compression
        // suffix.
        shell.unzip(dataTar, "data")
        // The empty file permissions leave file modes as the tarball set them; only directories
        // get rwxr-xr-x.
        shell.chmod("data", "", "rwxr-xr-x", false)

        // Inflate the control tarball in `./control` and set read/execute permissions on
        // directories and files
        val controlTar = shell
            .ls("control.tar*")
            .single()

        shell.unzip(controlTar, "control")
        shell.chmod("control", "", "rwxr-xr-x", false)

        // Return the current directory
        return shell.dir()
    }
}
