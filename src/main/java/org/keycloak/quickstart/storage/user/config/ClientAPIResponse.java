/*
 * Plain-field classes that Jackson fills from the external user API's JSON replies. Public field
 * names match the JSON keys, including snake_case ones such as access_token. Every reply type
 * inherits the error and error_description fields from BasicError.
 */
package org.keycloak.quickstart.storage.user.config;

import java.util.List;

public class ClientAPIResponse
{
    static final class Token extends BasicError
    {
        public String access_token;

        public String toString () { return this.access_token; }
    }

    static final class Sucesso extends BasicError
    {
        /**
         * valido is the success flag and mensagem the reason text; when registration fails,
         * mensagem is put into the error shown to the user.
         */
        public boolean valido;
        public String mensagem;

        /**
         * Example: valido true with mensagem "ok" prints "true|ok".
         */
        public String toString () { return valido + "|" + mensagem; }
    }

    static final class ResetPassword extends BasicError
    {
        public boolean valido;
        public String mensagem;

        public String toString () { return valido + "|" + mensagem; }
    }

    static final class UsuarioCam extends BasicError
    {
        public String userId;
        public String username;
        public String firstName;
        public String lastName;
        public String email;

        /**
         * These are primitive booleans, so they stay false when the key is absent from the JSON.
         */
        public boolean enabled;
        public boolean locked;
        public String passwordHash;
        public String matricula;
        public List<String> carteiras;

        /**
         * Nested object with the dependents' carteiras and CPFs, copied into a CiamDependentEntity
         * when the user model is built.
         */
        public DependentesCam dependentes;

        @Override
        public String toString() {
            return "UsuarioCam [userId=" + this.userId + ", username=" + this.username +
                    ", firstName=" + this.firstName + ", lastName=" + this.lastName + ", email=" + this.email +
                    ", enabled=" + this.enabled + ", locked=" + this.locked + ", passwordHash=" + this.passwordHash +
                    ", matricula=" + this.matricula + ", carteiras=" + this.carteiras + ", dependentes=" + this.dependentes + "]";
        }
    }

    static final class DependentesCam extends BasicError
    {
        public List<String> carteiras;
        public List<String> cpfs;

        @Override
        public String toString() {
            return "DependentesCam [carteiras=" + this.carteiras + ", cpfs=" + this.cpfs + "]";
        }
    }

    /**
     * Holds the fields shared by error replies; it is not final, so every reply class can extend
     * it.
     */
    static class BasicError {
        public String error;
        public String error_description;
    }


}
