/*
 * Serves the site root by returning the view name "index" for Spring to resolve and render.
 */
package com.sysavan.tictactoe.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * 页面入口。
 */
@Controller
public class WebController {

    @GetMapping("/")
    public String index() {
        return "index";
    }
}
