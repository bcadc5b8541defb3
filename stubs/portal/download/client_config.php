main_class=com.rw.client.EmbedPanel.class
jar_download=http://www.gameportal.example/download/client.jar
jar_savepath=client_cache2.dat
code_base=http://www.gameportal.example
loader_version=1.11
update_loader=http://www.gameportal.example/download/loader.jar
