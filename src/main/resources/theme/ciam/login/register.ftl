<#-- The registration page: what Keycloak needs (username = CPF, names, email, password) and the
     fields that CiamRestRequest.callRegistrarUsuario sends to the CIAM API. -->
<#import "template.ftl" as layout>
<@layout.registrationLayout; section>
    <#if section = "header">
        ${msg("registerTitle")}
    <#elseif section = "form">
        <form id="kc-register-form" action="${url.registrationAction}" method="post">
            <p><label>CPF <input type="text" name="username" required></label></p>
            <p><label>Nome completo <input type="text" name="nome" required></label></p>
            <p><label>${msg("firstName")} <input type="text" name="firstName" required></label></p>
            <p><label>${msg("lastName")} <input type="text" name="lastName" required></label></p>
            <p><label>${msg("email")} <input type="email" name="email" required></label></p>
            <p><label>Celular <input type="tel" name="phoneNumber"></label></p>
            <p><label>Data de nascimento <input type="date" name="aniversario"></label></p>
            <p><label>Gênero
                <select name="user.attributes.genero">
                    <option value="F">Feminino</option>
                    <option value="M">Masculino</option>
                    <option value="O">Outro</option>
                </select>
            </label></p>
            <p><label>${msg("password")} <input type="password" name="password" autocomplete="new-password" required></label></p>
            <p><label>${msg("passwordConfirm")} <input type="password" name="password-confirm" autocomplete="new-password" required></label></p>
            <p><label><input type="checkbox" name="user.attributes.enviarComunicado" value="true"> Quero receber comunicados</label></p>
            <p><label><input type="checkbox" name="user.attributes.aceitarEmail" value="true"> Aceito contato por e-mail</label></p>
            <p><label><input type="checkbox" name="user.attributes.aceitarSms" value="true"> Aceito contato por SMS</label></p>
            <p><input type="submit" value="${msg("doRegister")}"></p>
        </form>
        <p><a href="${url.loginUrl}">${kcSanitize(msg("backToLogin"))?no_esc}</a></p>
    </#if>
</@layout.registrationLayout>
