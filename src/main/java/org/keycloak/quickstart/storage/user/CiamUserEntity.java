/*
 * Holds one CIAM user as a set of plain fields, each with its own setter and no checks;
 * CiamUserAdapter reads the fields to give Keycloak the username, enabled flag and user
 * attributes.
 */
package org.keycloak.quickstart.storage.user;

import java.util.List;

/**
 * A CIAM user, filled from the external API's answer or from the registration form. The CPF is
 * the username.
 */
public class CiamUserEntity {
    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Defaults to false until set; the adapter's isEnabled returns this, and its setEnabled writes
     * it before passing the value on to federated storage.
     */
    private boolean enabled;
    /**
     * Primitive, so the adapter always adds a "locked" attribute, "true" or "false", even when the
     * source gave no value.
     */
    private boolean locked;
    private String passwordHash;
    private String matricula;
    /**
     * Null means the adapter leaves out the "carteiras" attribute; otherwise each element becomes
     * one value of that attribute.
     */
    private List<String> carteiras;
    /**
     * May be null, and then the adapter adds neither dependentesCarteiras nor dependentesCpfs.
     */
    private CiamDependentEntity dependentes;
    private String nome;
    private String phone;
    private String dataNascimento;
    private String genero;

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The adapter returns this as the Keycloak username and ignores setUsername, so only this
     * setter can change it.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public List<String> getCarteiras() {
        return carteiras;
    }

    public void setCarteiras(List<String> carteiras) {
        this.carteiras = carteiras;
    }

    public CiamDependentEntity getDependentes() {
        return dependentes;
    }

    public void setDependentes(CiamDependentEntity dependentes) {
        this.dependentes = dependentes;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public String getGenero() {
        return genero;
    }

    public void setGenero(String genero) {
        this.genero = genero;
    }
}
