/*
 * Describes a reader driver: a name, the operating system it targets, and a list of driver variant
 * strings taken from the varargs. getVariantes returns a read-only view of that list. toString
 * renders the name "X" with variants "a" and "b" as "X [a, b]".
 */
package br.jus.csjt.assinadorjt.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DriverLeitora {
	
	private final String nome;
	
	private final List<String> variantesDrivers;
	
	private final SistemaOperacional sistemaOperacional;
	
	public DriverLeitora(String nome, SistemaOperacional so, String... variantes) {
		this.nome = nome;
		this.sistemaOperacional = so;
		this.variantesDrivers = new ArrayList<>();
		// The varargs are copied into a new list, so later changes to an array passed by the
		// caller do not reach it.
		this.variantesDrivers.addAll(Arrays.asList(variantes));
	}

	public String getNome() {
		return nome;
	}

	public List<String> getVariantes() {
		return Collections.unmodifiableList(variantesDrivers);
	}
	
	public SistemaOperacional getSistemaOperacional() {
		return sistemaOperacional;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(this.nome)
				.append(" [").append(variantesDrivers.stream().collect(Collectors.joining(", ")))
				.append("]")
				.toString();
	}
}
