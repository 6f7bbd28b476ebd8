/*
 * Builds, at construction, the list of native token-reader library paths to try, each entry tagged
 * with a reader name and an operating system; some entries carry more than one candidate path. On
 * Windows only Windows entries are added. On any other system both the Linux and the macOS entries
 * are added, with no check of which one is running. Paths come from templates whose "SystemRoot"
 * prefix is replaced by each root returned by getSystemRoot, so every root contributes one full
 * block of entries in the same order.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.pojo.DriverLeitora;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;

import java.util.ArrayList;

public class DriverLeitoraList extends ArrayList<DriverLeitora> {

	private static final long serialVersionUID = 1L;

	// Nomes das leitoras
	private static final String GENSAFE = "Gemsafe";
	private static final String ALADIN = "Aladdin";
	private static final String SAFENET = "Safenet";
	private static final String PRONOVA = "Pronova";
	private static final String SAFESIGN = "Safesign";
	private static final String FEITIAN = "Feitian";
	private static final String CHARISMATICS = "Charismatics";
	private static final String PK2PRIV = "pk2priv";
	private static final String W32PK2IG = "w32pk2ig";
	private static final String ACOSPKCS11 = "acospkcs11";
	private static final String DKCK232 = "dkck232";
	private static final String CRYPTOKI22 = "cryptoki22";
	private static final String ACPKCS = "acpkcs";
	private static final String SLBCK = "slbck";
	private static final String WDPKCS = "WDPKCS";
	private static final String OPENSC = "OpenSC";
	private static final String ATHENA = "Athena";
	private static final String OBERTHUR = "Oberthur";
	/**
	 * Names are not unique keys: DIVERSOS is used three times per Linux root, and SAFENET twice
	 * per macOS root.
	 */
	private static final String DIVERSOS = "Diversos";

	public DriverLeitoraList() {

		if (SistemaOperacional.isWindows()) {

			// Each root adds 17 entries, so two roots give 34. With a root R, the first path is
			// R/System32/asepkcs.dll, keeping the "/" written in the template even where the root
			// uses backslashes.
			for (String libWindows : SistemaOperacional.WINDOWS.getSystemRoot()) {

				// String.replace swaps every occurrence, but "SystemRoot" appears only as the
				// prefix in these templates.
				add(new DriverLeitora(ATHENA, SistemaOperacional.WINDOWS, "SystemRoot/System32/asepkcs.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(GENSAFE, SistemaOperacional.WINDOWS, "SystemRoot/System32/gclib.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(ALADIN, SistemaOperacional.WINDOWS, "SystemRoot/System32/eTPkcs11.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(SAFENET, SistemaOperacional.WINDOWS, "SystemRoot/System32/dkck201.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(PRONOVA, SistemaOperacional.WINDOWS, "SystemRoot/System32/ep2pk11.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(SAFESIGN, SistemaOperacional.WINDOWS, "SystemRoot/System32/aetpkss1.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(FEITIAN, SistemaOperacional.WINDOWS, "SystemRoot/System32/ngp11v211.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(CHARISMATICS, SistemaOperacional.WINDOWS, "SystemRoot/System32/cmP11.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(PK2PRIV, SistemaOperacional.WINDOWS, "SystemRoot/System32/pk2priv.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(W32PK2IG, SistemaOperacional.WINDOWS, "SystemRoot/System32/w32pk2ig.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(ACOSPKCS11, SistemaOperacional.WINDOWS, "SystemRoot/System32/acospkcs11.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(DKCK232, SistemaOperacional.WINDOWS, "SystemRoot/System32/dkck232.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(CRYPTOKI22, SistemaOperacional.WINDOWS, "SystemRoot/System32/cryptoki22.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(ACPKCS, SistemaOperacional.WINDOWS, "SystemRoot/System32/acpkcs.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(SLBCK, SistemaOperacional.WINDOWS, "SystemRoot/System32/slbck.dll".replace("SystemRoot", libWindows)));
				add(new DriverLeitora(WDPKCS, SistemaOperacional.WINDOWS,
						"SystemRoot/System32/WDPKCS.dll".replace("SystemRoot", libWindows)));
				// The second and third paths are fixed absolute locations, so the entry built for
				// each root repeats them.
				add(new DriverLeitora(OBERTHUR, SistemaOperacional.WINDOWS, "SystemRoot/System32/OcsCryptoki.dll".replace("SystemRoot", libWindows),
						"C:\\Program Files (x86)\\Oberthur Technologies\\AWP\\DLLs\\OcsCryptoki.dll",
						"C:\\Program Files\\Oberthur Technologies\\AuthentIC Webpack\\DLLs\\OCSCryptoki.dll"));
			}

		} else {

			// Each Linux root adds 8 entries and each macOS root adds 3, and two fixed macOS
			// entries follow, so one Linux root and one macOS root give 8 + 3 + 2 = 13.
			for (String libLinux : SistemaOperacional.LINUX.getSystemRoot()) {

				add(new DriverLeitora(ALADIN, SistemaOperacional.LINUX, "SystemRoot/libeTPkcs11.so".replace("SystemRoot", libLinux)));
				// Also tries the versioned .so.3 file name under the same root.
				add(new DriverLeitora(SAFESIGN, SistemaOperacional.LINUX, "SystemRoot/libaetpkss.so".replace("SystemRoot", libLinux),
						"SystemRoot/libaetpkss.so.3".replace("SystemRoot", libLinux)));
				add(new DriverLeitora(CHARISMATICS, SistemaOperacional.LINUX, "SystemRoot/libcmP11.so".replace("SystemRoot", libLinux)));
				// The Linux file name is lower case, unlike the Windows WDPKCS.dll.
				add(new DriverLeitora(WDPKCS, SistemaOperacional.LINUX,
						"SystemRoot/libwdpkcs.so".replace("SystemRoot", libLinux)));
				add(new DriverLeitora(OPENSC, SistemaOperacional.LINUX, "SystemRoot/opensc-pkcs11.so".replace("SystemRoot", libLinux),
						"SystemRoot/pkcs11/opensc-pkcs11.so".replace("SystemRoot", libLinux)));

				add(new DriverLeitora(DIVERSOS, SistemaOperacional.LINUX, "SystemRoot/libepsng_p11.so".replace("SystemRoot", libLinux)));
				add(new DriverLeitora(DIVERSOS, SistemaOperacional.LINUX, "SystemRoot/libgpkcs11.so".replace("SystemRoot", libLinux)));
				add(new DriverLeitora(DIVERSOS, SistemaOperacional.LINUX, "SystemRoot/libeToken.so".replace("SystemRoot", libLinux)));

			}

			for (String libMacOS : SistemaOperacional.MACOS.getSystemRoot()) {

				add(new DriverLeitora(SAFENET, SistemaOperacional.MACOS, "SystemRoot/libsfntpkcs11.dylib".replace("SystemRoot", libMacOS)));
				add(new DriverLeitora(SAFENET, SistemaOperacional.MACOS, "SystemRoot/libetpkcs11.dylib".replace("SystemRoot", libMacOS)));
				add(new DriverLeitora(SAFESIGN, SistemaOperacional.MACOS, "SystemRoot/libaetpkss.dylib".replace("SystemRoot", libMacOS)));
			}

			// Absolute paths outside the loops, so these two entries are added once whatever
			// getSystemRoot returns.
			add(new DriverLeitora(CHARISMATICS, SistemaOperacional.MACOS, "/Library/Application Support/CSSI/libcmP11.dylib"));
			add(new DriverLeitora(OPENSC, SistemaOperacional.MACOS, "/Library/OpenSC/lib/opensc-pkcs11.so"));

		}

	}
}
