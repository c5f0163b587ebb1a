package org.keycloak.quickstart.storage.user;

import java.util.List;

/**
 * The dependents of a CIAM user, as the external API's "dependentes" object gives them.
 */
public class CiamDependentEntity {
    private List<String> carteiras;
    private List<String> cpfs;

    public List<String> getCarteiras() {
        return carteiras;
    }

    public void setCarteiras(List<String> carteiras) {
        this.carteiras = carteiras;
    }

    public List<String> getCpfs() {
        return cpfs;
    }

    public void setCpfs(List<String> cpfs) {
        this.cpfs = cpfs;
    }
}
